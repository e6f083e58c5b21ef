/*
 * Drives playback start and the media notification. When its broadcast arrives, onReceive turns
 * the status text green, dismisses loading dialogs, starts playback and reposts the notification
 * through sendOnChannel1; offline does the same status work when called directly. sendOnChannel1
 * reads shared static state in MainActivity, Join and PlayerFragment, plus the static now flag, to
 * choose which buttons to show. Each button is a broadcast to NotificationReceiver. Callers flip
 * now before calling sendOnChannel1, so the flag must be set first for the button to match
 * playback.
 */
package com.example.AmpMeFree.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.example.AmpMeFree.join.Join;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.ampme.R;

public class AlertReceiver extends BroadcastReceiver {

    /**
     * Pending broadcasts behind the notification buttons. They are rebuilt on each sendOnChannel1
     * call, but only those that fit the current role and now value are refreshed.
     */
    public static PendingIntent actionIntentstop,actionIntentstart,
            actionIntentforward,actionIntentbackward;
    /**
     * Which toggle the notification offers: "pause" means music is playing, so a Pause button is
     * shown. Any other value (the code sets "play") shows Play. It starts as "pause" and party
     * resets it to that when destroyed.
     */
    public static String now = "pause";


    @Override
    public void onReceive(Context context, Intent intent) {

        // iAm picks the screen: "master" colours the labels of both player fragments, while
        // anything else updates the Join label and re-enables its sync button.
        if( MainActivity.iAm.equals("master")) {

            PlayerFragment_Join.statcolor.setTextColor(Color.GREEN);
            PlayerFragment.statcolor.setTextColor(Color.GREEN);

        }else {
            //join
            Join.statcolor.setText(MainActivity.lisitingnowName);
            Join.statcolor.setTextColor(Color.GREEN);

            Join.btn_sync.setEnabled(true);

        }

        // Each dismissal is wrapped separately, so an exception from one dialog is printed and
        // ignored and does not stop the other dialog or the playback start below.
        try {
            if (Join.pd.isShowing()) {
                Join.pd.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (MainActivity.pdPlayerFragment.isShowing()) {
                MainActivity.pdPlayerFragment.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        // Playback starts here whatever songStatus holds, and the notification is then rebuilt
        // from the current now value.
        MainActivity.mediaplayerhandler("start");
        AlertReceiver.sendOnChannel1();
    }

    /**
     * Same status update as onReceive without the dialog handling, except that playback restarts
     * only when songStatus is not "pause", so a song the user paused stays paused.
     */
    public void offline(){
        if( MainActivity.iAm == "master") {

            PlayerFragment.statcolor.setTextColor(Color.GREEN);
            PlayerFragment_Join.statcolor.setTextColor(Color.GREEN);

        }else {
            Join.statcolor.setText(MainActivity.lisitingnowName);
            Join.statcolor.setTextColor(Color.GREEN);
            Join.btn_sync.setEnabled(true);

        }

            //OFFLINE MODE
            if(MainActivity.songStatus != "pause"){
                MainActivity.mediaplayerhandler("start");
            }


        AlertReceiver.sendOnChannel1();
    }




    /**
     * Rebuilds the player notification from shared static state and posts it. The master gets
     * Previous, Pause-or-Play and Next buttons; a joined listener gets only Pause or Play, and its
     * status label is refreshed here as well.
     */
    public static void sendOnChannel1() {
        NotificationCompat.Builder notification = null;

        // For Media player
        if( MainActivity.iAm == "master") {

            Intent startIntent = new Intent(MainActivity.MainContext, NotificationReceiver.class);
            startIntent.putExtra("toggele", "start");

            Intent stopIntent = new Intent(MainActivity.MainContext, NotificationReceiver.class);
            stopIntent.putExtra("toggele", "stop");

            Intent forwardIntent = new Intent(MainActivity.MainContext, NotificationReceiver.class);
            forwardIntent.putExtra("toggele", "forward");

            Intent backwardIntent = new Intent(MainActivity.MainContext, NotificationReceiver.class);
            backwardIntent.putExtra("toggele", "backward");


            // Request codes keep the buttons apart. Intent equality ignores extras, so two intents
            // to NotificationReceiver with the same code would share one PendingIntent, and
            // FLAG_UPDATE_CURRENT would overwrite its "toggele" extra.
            actionIntentbackward =
                    PendingIntent.getBroadcast(MainActivity.MainContext, 0, backwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            // Pause and Play share request code 1, so only the one about to be shown is refreshed;
            // the other field keeps its older PendingIntent.
            if (now == "pause")
                actionIntentstop =
                        PendingIntent.getBroadcast(MainActivity.MainContext, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                actionIntentstart =
                        PendingIntent.getBroadcast(MainActivity.MainContext, 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            actionIntentforward =
                    PendingIntent.getBroadcast(MainActivity.MainContext, 2, forwardIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        }else {
            Join.statcolor.setText(MainActivity.lisitingnowName);
            Join.statcolor.setTextColor(Color.GREEN);

            Intent startIntent = new Intent(Join.contextJoin, NotificationReceiver.class);
            startIntent.putExtra("toggele", "start");

            Intent stopIntent = new Intent(Join.contextJoin, NotificationReceiver.class);
            stopIntent.putExtra("toggele", "stop");

            // For a joined listener, start uses code 0 and stop uses code 1, and both are
            // refreshed on every call.
            actionIntentstart =
                    PendingIntent.getBroadcast(Join.contextJoin, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            actionIntentstop =
                    PendingIntent.getBroadcast(Join.contextJoin, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        }


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //DO NOTHING Lolipop < version
        } else {
            if( MainActivity.iAm == "master") {
                notification = new NotificationCompat.Builder(MainActivity.MainContext, MainActivity.CHANNEL_1_ID);

            }else{
                notification = new NotificationCompat.Builder(Join.contextJoin, MainActivity.CHANNEL_1_ID);

            }


            notification.setSmallIcon(R.drawable.ic_queue_music_black_24dp);
            notification.setContentTitle(MainActivity.lisitingnowName);
            notification.setContentText("Actions");

            if( MainActivity.iAm == "master") {
                // Previous appears only offline and when not on the first favorite; Next appears
                // only when not on the last. With favCount 5, index 0 hides Previous and index 4
                // hides Next, matching the limits on party's arrow buttons.
                if (MainActivity.favcurrentSongPlaying != 0 && PlayerFragment.isOffline) {
                    notification.addAction(R.drawable.ic_skip_previous_black_24dp, "Previous",
                            actionIntentbackward);
                }
            }


            if( MainActivity.iAm == "master") {
                if (now == "pause")
                    notification.addAction(R.drawable.ic_pause_circle_filled_black_24dp, "Pause",
                            actionIntentstop);
                else
                    notification.addAction(R.drawable.ic_play_circle_outline_black_24dp, "Play",
                            actionIntentstart);


            }else {
                if (now == "pause")
                    notification.addAction(R.drawable.ic_pause_circle_filled_black_24dp, "Pause",
                            actionIntentstop);
                else
                    notification.addAction(R.drawable.ic_play_circle_outline_black_24dp, "Play",
                            actionIntentstart);
            }


            if( MainActivity.iAm == "master") {
                if (MainActivity.favcurrentSongPlaying != MainActivity.favCount - 1 && PlayerFragment.isOffline) {
                    notification.addAction(R.drawable.ic_skip_next_black_24dp, "Next",
                            actionIntentforward);
                }
            }

            // Media style notification / styling
            notification.setStyle(new MediaStyle());

            // General
            notification.setPriority(Notification.PRIORITY_HIGH);
            notification.setCategory(Notification.CATEGORY_MESSAGE);
            notification.setAutoCancel(true);

            notification.setColor(Color.GREEN); // status color change
            // Keeps the repeated reposts after each toggle from sounding or vibrating again.
            notification.setOnlyAlertOnce(true);


        }

        // Posting under the fixed id 1 replaces the earlier notification instead of stacking a new
        // one.
        MainActivity.notificationManager.notify(1, notification.build());
    }

}
