/*
 * Screen for the hosting (master) side of a party. onCreate binds views into public static fields
 * that other classes read, marks this device as master, and then either waits for the server to
 * have the song (online) or plays a local favorite (offline). Two CountDownTimers drive it:
 * songstatusChecker fires once after a second to show the loading dialog and start the song check.
 * durationTimer restarts itself in onFinish and updates the seek bar; while playing, it syncs
 * listeners through SyncingClass each cycle when the network is up and a room is set. onDestroy
 * cancels both timers, clears notifications and resets the static flags.
 */
package com.example.AmpMeFree.party;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import com.example.AmpMeFree.SyncAndTime.SyncingClass;
import com.example.AmpMeFree.handlers.Connectivity;
import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.AmpMeFree.handlers.httpHandler;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.notifications.AlertReceiver;
import com.example.ampme.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class party extends AppCompatActivity {
    public DataBaseHelper dataBaseHelper = new DataBaseHelper(this);

    public static httpHandler httpHandler = new httpHandler();
    public static party_handler party_handler = new party_handler();
    public static Connectivity NetworkHandlers = new Connectivity();
    public static  TextView statcolor,alltime,currenttime,alertsign,stattime;
    public static  SeekBar seekBarParty;
    public static ImageButton SongStatusButtonParty,partyFavButton,partyForwardButton,partyBackwardButton;
    public static EditText typeEdittext;
    public static CountDownTimer durationTimer,keeptimechecktimer,songstatusChecker;

    public static Calendar calanderforseekAll,calanderforseekcurrnet;
    public static int duration=0,position=0;
    public static ImageView videoView;
    public static Context contextParty;
    public static ProgressBar progressBarparty;
    public static DownloadManager downloadManager;
    public static ProgressDialog pd;
    /**
     * IsFirstRunMasterPending true means the one-time duration read and first sync are still
     * pending. pdsongcheckerpartyrunonce is true while the loading dialog is shown.
     */
    public static boolean IsFirstRunMasterPending= true,pdsongcheckerpartyrunonce= false;
    public static AlertReceiver alertReceiver= new AlertReceiver();
    /**
     * isOffline selects local-file playback and enables the arrow buttons; it is read but never
     * assigned in this class.
     */
    public static boolean isFavored = false,isConneted=false,isOffline=false;
    public static String listningnnowvid;
    String listningnnow;
    public static Toast NetworkErrorToast;
    public static AlertDialog dialog;
    /**
     * Zero means no room: sync requests are skipped while it stays 0.
     */
    public static int roomNumber = 0;
    public static DataBaseHelper dataBaseHelper_party_handler;






    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.party);

        // Copies the per-activity helper into a static field so static code can reach it after
        // creation.
        dataBaseHelper_party_handler = dataBaseHelper;

        alertsign = findViewById(R.id.alertSign);
        statcolor = findViewById(R.id.statuscolor);
        SongStatusButtonParty = findViewById(R.id.SongStatusButtonParty);
        partyFavButton = findViewById(R.id.partyFavButton);
        partyForwardButton = findViewById(R.id.songForward);
        partyBackwardButton = findViewById(R.id.songBackward);
        seekBarParty = findViewById(R.id.seekBarParty);
        alltime = findViewById(R.id.AllTimeParty);
        currenttime = findViewById(R.id.currentTimeParty);
        videoView = findViewById(R.id.VideoIcon);

        dataBaseHelper.queue();


        // In UTC, so a zone's offset does not shift the playback times they format.
        calanderforseekAll = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calanderforseekcurrnet = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //noti
        MainActivity.notificationManager = NotificationManagerCompat.from(this);
        // Application context, so the static reference is not tied to this activity's lifetime.
        contextParty  =getApplicationContext();

        // Offline, img is a local file path; online, the string is handed to Picasso as is.
        if(isOffline){
            File file = new File(MainActivity.img);
            Picasso.with(getApplicationContext()).load(file).into(videoView);

        }else
        {
            Picasso.with(getApplicationContext()).load(MainActivity.img).into(videoView);

        }

        NetworkErrorToast = Toast.makeText(getApplicationContext(), "Network Error : Trying again...", Toast.LENGTH_LONG);

        // Set before any notification is posted, because AlertReceiver and NotificationReceiver
        // branch on it.
        MainActivity.iAm = "master";

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle("Remove From Favorites?");
        alertDialogBuilder.setMessage("By conferming the song will be removed");
        alertDialogBuilder.setPositiveButton("Confirm",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        partyFavButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                        isFavored = false;
                        party_handler.removeFavoredSong();
                    }


                });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });

        // Created here but not shown. Only its Confirm button clears the favorite icon, the flag
        // and the stored song.
        dialog = alertDialogBuilder.create();


        pd = new ProgressDialog(this);
        pd.setMessage("Please wait While song loads...");
        // Not cancelable, so Back cannot close it. It is closed by the online durationTimer tick
        // or in onDestroy.
        pd.setCancelable(false);
        MainActivity.context =  getApplicationContext();

        statcolor.setTextColor(Color.RED);


        // listningnow is encoded into the server URLs below; listningnowVid is the text shown in
        // the status label.
        listningnnow= getIntent().getExtras().getString("listningnow");

        listningnnowvid= getIntent().getExtras().getString("listningnowVid");

        statcolor.setText(listningnnowvid);

        alertsign.setText("Party ID\n " + roomNumber);

        // The filled heart is shown only when the current song ID is already stored as a favorite.
        if(dataBaseHelper.checkFaved(MainActivity.currentID)){
            isFavored = true;
            partyFavButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        }



        seekBarParty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


            }
            // Seeks only when the finger lifts, not on every progress change while dragging.
            // Progress is in milliseconds because the timer sets it from getCurrentPosition.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                MainActivity.mediaPlayer.seekTo(seekBar.getProgress());

            }


        });


        SongStatusButtonParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the player directly, records songStatus, sets now to the opposite action
                // and reposts the notification so its button matches.
                if(MainActivity.mediaPlayer.isPlaying()){
                    MainActivity.mediaPlayer.pause();
                    MainActivity.songStatus = "pause";
                    SongStatusButtonParty.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    alertReceiver.now = "play";
                    alertReceiver.sendOnChannel1();
                }else{
                    MainActivity.mediaPlayer.start();
                    MainActivity.songStatus = "play";
                    SongStatusButtonParty.setImageResource(R.drawable.ic_pause_black_24dp);
                    alertReceiver.now = "pause";
                    alertReceiver.sendOnChannel1();
                }
            }
        });

        partyBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back only offline and when not on the first favorite. Forward below
                // likewise ignores taps on the last one: with favCount 3, index 2 cannot go
                // forward.
                if(MainActivity.favcurrentSongPlaying != 0 && isOffline) {
                    //offline mode

                    party_handler.MoveBackwards();

                }


            }
        });

        partyForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(MainActivity.favcurrentSongPlaying != MainActivity.favCount-1 && isOffline) {
                    //offline mode

                    party_handler.MoveForward();

                }

            }
        });

        partyFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                party_handler.favButton();

            }
        });




        // Three-second countdown with roughly one-second ticks. onFinish starts it again, so it
        // keeps cycling until onDestroy cancels it.
        durationTimer = new CountDownTimer(3000,1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                if(MainActivity.mediaPlayer.isPlaying()){
                    int currentPosition = MainActivity.mediaPlayer.getCurrentPosition();
                    seekBarParty.setProgress(currentPosition);
                    calanderforseekcurrnet.setTimeInMillis(MainActivity.mediaPlayer.getCurrentPosition());
                    currenttime.setText(MainActivity.playbackTime(calanderforseekcurrnet));

                }

                System.out.println("33");

                // Online, the first tick after songstatusChecker showed the dialog dismisses it
                // and clears the flag, so the show and dismiss happen once each.
                if(!isOffline) {

                    System.out.println("1111");
                    System.out.println("run once = " + pdsongcheckerpartyrunonce);

                    if (pdsongcheckerpartyrunonce) {
                        System.out.println("in");
                        pd.dismiss();
                        pdsongcheckerpartyrunonce = false;
                    }



                }

                // Runs once per party, after playback passes 5000 ms. At a position of 5200 ms,
                // the total duration is formatted into alltime, the flag is cleared and a first
                // sync starts without waiting for the cycle to end.
                if (IsFirstRunMasterPending && MainActivity.mediaPlayer.isPlaying() &&
                        MainActivity.mediaPlayer.getCurrentPosition() > 5000) {
                    calanderforseekAll.setTimeInMillis(MainActivity.mediaPlayer.getDuration());
                    alltime.setText(MainActivity.playbackTime(calanderforseekAll));
                    IsFirstRunMasterPending = false;

                    statcolor.setText(listningnnowvid +"..");
                    if(NetworkHandlers.isNetworkAvailable() && roomNumber != 0)
                        new SyncingClass().execute("master");

                }



            }

            @Override
            public void onFinish() {

                // While playing, each cycle refreshes the label and requests a sync. When paused,
                // the timer only restarts.
                if (MainActivity.mediaPlayer.isPlaying()) {

                    statcolor.setText(listningnnowvid +"..");

                    //check if network available ---> call async sync
                    if(NetworkHandlers.isNetworkAvailable() && roomNumber != 0)
                        new SyncingClass().execute("master");

                    durationTimer.start();


                } else{

                    durationTimer.start();
                }
            }
        };


        // Only onFinish matters. After one second, it shows the loading dialog once, then plays
        // the local song offline or, online, asks the server whether the encoded song has finished
        // downloading.
        songstatusChecker = new CountDownTimer(1000,1000){

            @Override
            public void onFinish() {
                System.out.println("22");
                if(!pdsongcheckerpartyrunonce){
                    System.out.println("4444");
                    pd.show();
                    pdsongcheckerpartyrunonce = true;
                }
                if(isOffline){
                    System.out.println("656");
                    party_handler.musicOffline();
                }else{
                    System.out.println("727");
                    httpHandler.CheckSongFullyDownloadedOnserver("http://musicserver.example/ampme?checkfinishdownload="+Uri.encode(listningnnow));

                }
            }




            @Override
            public void onTick(long millisUntilFinished) {

            }
        };


        // Returns the shared player to its idle state, dropping the previous song before a new
        // source is set.
        MainActivity.mediaPlayer.reset();

        if(!isOffline) {

            System.out.println("11");

            // Online, playback waits for the server check; offline, it starts right away below.
            songstatusChecker.start();

        }else
        {
            System.out.println("122");



            party_handler.musicOffline();
            // The offline song is reported to the server only when the network is available.
            // Without a network, the alert sign shows NO INTERNET while local playback continues.
            if (NetworkHandlers.isNetworkAvailable()) {
                //FORMAT: urlOffline&link=&name=
                httpHandler.urlOFFlineParty("http://musicserver.example/ampme?urlOffline&link="+Uri.encode(listningnnow)+"&name="+Uri.encode(listningnnowvid));

            }else {

                alertsign.setText("NO INTERNET");

            }
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Relies on MainActivity.context, which onCreate set to the application context.
        cancelAlarm();

        MainActivity.allowedonce = true;
        MainActivity.cameBack = true;
        durationTimer.cancel();
        songstatusChecker.cancel();
        MainActivity.mediaPlayer.reset();
        // These statics outlive the activity, so they are restored to their starting values.
        // Otherwise, the next party would skip the duration read and the loading dialog.
        IsFirstRunMasterPending = true; pdsongcheckerpartyrunonce= false;
        MainActivity.songcached = false;
        MainActivity.songStatus = "play";
        alertReceiver.now = "pause";


        // A dialog still showing when its activity is destroyed leaks its window, so it is closed
        // here.
        if(pd.isShowing())
        {
            pd.dismiss();
        }

    }


    /**
     * Builds a broadcast PendingIntent for AlertReceiver with request code 1 and no extras,
     * cancels any alarm registered with an equal intent and code, and then removes all of the
     * app's notifications, including id 1 posted by sendOnChannel1.
     */
    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) MainActivity.context.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(MainActivity.context, AlertReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(MainActivity.context, 1, intent, 0);
        alarmManager.cancel(pendingIntent);
        MainActivity.notificationManager.cancelAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
