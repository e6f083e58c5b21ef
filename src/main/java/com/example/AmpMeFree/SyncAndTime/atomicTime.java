/*
 * Takes an NTP reading and stores the offset and corrected time on MainActivity, then reads the
 * party JSON from MainActivity.jsonfile and starts playback. JsonFinsher runs on the task's
 * background thread. It pulls the song filename and display name, loads the media source once, and
 * computes a time two seconds ahead. It then posts cancelAlarm to the main thread, which clears
 * any pending AlertReceiver broadcast and hands over to startAlarm. startAlarm starts the player,
 * the notification, the duration timer and the seek bar.
 */
package com.example.AmpMeFree.SyncAndTime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.AmpMeFree.mainActivity.HomeFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.AmpMeFree.notifications.AlertReceiver;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Calendar;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeStamp;
import org.json.JSONObject;

public class atomicTime extends AsyncTask<Void,Void,Void> {
    /**
     * Read from MainActivity.context when the task is constructed, so that field must already be
     * set.
     */
    public Context context = MainActivity.context;
    private static final String SERVER_NAME = "pool.ntp.org";

    private Calendar alarmCalendar;

    @Override
    protected Void doInBackground(Void... voids) {

        MainActivity.clientntp = new NTPUDPClient();
        MainActivity.clientntp.setDefaultTimeout(10000);
        MainActivity.inetAddress = null;
        try {
            MainActivity.inetAddress = InetAddress.getByName(SERVER_NAME);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        MainActivity.timeInfo = null;
        try {
            MainActivity.timeInfo = MainActivity.clientntp.getTime(MainActivity.inetAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // A failed lookup or request leaves timeInfo null, so this line throws and the catch
            // skips JsonFinsher. The song is then neither loaded nor started.
            MainActivity.timeInfo.computeDetails();

            if (MainActivity.timeInfo.getOffset() != null) {
                MainActivity.offset=MainActivity.timeInfo.getOffset();
            }

            // systemNtpTime is the uncorrected device clock in NTP form. atomicNtpTime below adds
            // the offset first: with an offset of 150 it is the NTP form of currentTime + 150.
            MainActivity.systemNtpTime = TimeStamp.getCurrentTime();
            MainActivity.currentTime = System.currentTimeMillis();
            MainActivity.atomicNtpTime = TimeStamp.getNtpTime(MainActivity.currentTime+MainActivity.offset);
            // Called directly, so all of JsonFinsher, including prepare(), runs on this background
            // thread.
            JsonFinsher();

        }
        catch(Exception e){
            e.printStackTrace();

        }
        return null;
    }
    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
    }

    public void JsonFinsher(){
        try {
            // The JSON is parsed only while allowedonce is set. On later calls the earlier obj is
            // read even if jsonfile has changed. A null or malformed jsonfile throws into the
            // catch at the end.
            if (MainActivity.allowedonce) {
                MainActivity.obj = new JSONObject( MainActivity.jsonfile );
                MainActivity.allowedonce = false;
            }
            MainActivity.song = MainActivity.obj.getString( "filename" );
            MainActivity.lisitingnowName = MainActivity.obj.getString( "vidName" );
            // Runs on the AsyncTask's thread: the shown join player's label is set on the main one.
            final String name = MainActivity.lisitingnowName;
            PlayerFragment_Join.statcolor.post(new Runnable() {
                @Override
                public void run() {
                    PlayerFragment_Join.statcolor.setText( name );
                }
            });
            System.out.println("img --- "+MainActivity.obj.getString( "imgLink" ));
            if (MainActivity.obj.getString( "imgLink" ) == "YT Shared"){
                MainActivity.img = MainActivity.obj.getString( "imgLink" );
                Picasso.with( PlayerFragment.PlayerFragmentContext ).load( MainActivity.img ).into( PlayerFragment_Join.videoView );}
            System.out.println("song = " + MainActivity.song);
            // The data source is set and prepared only once. If setting or preparing it fails,
            // songcached stays false and nothing is started.
            if (MainActivity.songcached == false){
                String urlparty = "http://media-host.example/mp3/" + MainActivity.song;
                // Every ".mp3" in the URL becomes ".webm", so a song "track.mp3" is requested as
                // "track.webm".
                urlparty = urlparty.replace( ".mp3", ".webm" );
                System.out.println("Elgibale for fast download : Using WEBM extension " + urlparty);
                try {
                    MainActivity.mediaPlayer.setDataSource(urlparty);
                    System.out.println("cash 1");
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    // Blocks this background thread until the source is ready or fails.
                    MainActivity.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // Joiners, whose calling value is "join", do not register the end-of-song
                // listener.
                if (!HomeFragment.calling.equals("join")) {
                    MainActivity.listenforEnd();
                }
                MainActivity.songcached = true;
                System.out.println("cash 2");


            }
            int seconds = Calendar.getInstance().get(Calendar.SECOND);
            int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minutes = Calendar.getInstance().get(Calendar.MINUTE);
            alarmCalendar = Calendar.getInstance();
            alarmCalendar.set(Calendar.HOUR_OF_DAY, hours);
            alarmCalendar.set(Calendar.MINUTE, minutes);
            // Calendar is lenient by default, so at 12:30:59 setting SECOND to 61 rolls over to
            // 12:31:01.
            alarmCalendar.set(Calendar.SECOND, seconds + 2);
            DateFormat simpleDateFormat = DateFormat.getTimeInstance(DateFormat.FULL);
            simpleDateFormat.format(alarmCalendar.getTime());
            MainActivity.iAm.equals("master");

            // cancelAlarm always ends by calling startAlarm, so this step also starts playback.
            // startAlarm changes views, so it runs on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cancelAlarm();
                }
            });
        } catch (Throwable t) {
            // Catches every Throwable from this method, not only JSON parsing errors.
            Log.e("My App", "Could not read the party JSON or load its song", t);
        }
    }
    private void startAlarm(Calendar c) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlertReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);

        // If c has already passed by the time this runs on the main thread, it moves one day
        // ahead.
        if (c.before(Calendar.getInstance())) {
            c.add(Calendar.DATE, 1);
        }
                System.out.println("here22");
        // Below KITKAT the player is not started here; only the timer and seek-bar steps after
        // this block run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         if (MainActivity.iAm == "master") {
             PlayerFragment_Join.statcolor.setTextColor(Color.GREEN);
             PlayerFragment.statcolor.setTextColor(Color.GREEN);
         }
                    // Starts the player through MainActivity's handler, then posts the channel-1
                    // notification.
                    MainActivity.mediaplayerhandler("start");
                    AlertReceiver.sendOnChannel1();
                }else{
                            System.out.println("here3");

                        }
                        // Joiners use the join fragment's timer and seek bar, and everyone else
                        // uses PlayerFragment's. The seek bar's maximum is the player's duration
                        // in milliseconds.
                        if (!HomeFragment.calling.equals("join")) {
                            PlayerFragment.durationTimer.start();
                            PlayerFragment.seekBarParty.setMax(MainActivity.mediaPlayer.getDuration());
                        } else {

                            PlayerFragment_Join.durationTimer.start();
                            PlayerFragment_Join.seekBarParty.setMax(MainActivity.mediaPlayer.getDuration());

                        }

    }
    private void cancelAlarm() {

        System.out.println("here233122");
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            System.out.println("here233122");
            Intent intent = new Intent(context, AlertReceiver.class);
            System.out.println("here233122");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
            System.out.println("here233122");
            // Cancels any pending broadcast that matches this intent and request code 1. An
            // exception here is only printed, and startAlarm still runs.
            alarmManager.cancel(pendingIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
        System.out.println("Alarm canceled");
        startAlarm(alarmCalendar);
    }

}
