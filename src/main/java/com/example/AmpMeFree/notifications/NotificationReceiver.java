/*
 * Handles taps on the notification buttons built by AlertReceiver, choosing the action from the
 * "toggele" extra. Start and stop act only when the player's state actually differs: they update
 * songStatus, flip AlertReceiver.now and repost the notification so the button swaps. Forward and
 * backward go to party_handler.
 */
package com.example.AmpMeFree.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.AmpMeFree.party.party_handler;
import com.example.ampme.R;

public class NotificationReceiver extends BroadcastReceiver {

    public party_handler party_handler = new party_handler();
    /**
     * Used only to reach AlertReceiver's static now flag and sendOnChannel1.
     */
    public static AlertReceiver alertReceiver =new AlertReceiver();

    @Override
    public void onReceive(Context context, Intent intent) {

        // A start tap while already playing does nothing, and neither does a stop tap while
        // paused, so repeated taps cannot toggle twice.
        if(intent.getExtras().getString("toggele").equals("start")) {
            //start


            if(!MainActivity.mediaPlayer.isPlaying()){
                MainActivity.songStatus = "play";
                MainActivity.mediaplayerhandler("start");


                // Play/pause images on the player fragments change only for the master; the
                // notification is redrawn below for either role.
                if(MainActivity.iAm == "master"){
                    PlayerFragment.SongStatusButtonParty.setImageResource(R.drawable.ic_pause_black_24dp);
                    PlayerFragment_Join.SongStatusButtonParty.setImageResource(R.drawable.ic_pause_black_24dp);

                }
                // now must change before sendOnChannel1 reads it. After starting, "pause" puts a
                // Pause button on the notification.
                alertReceiver.now = "pause";
                alertReceiver.sendOnChannel1();

            }



        }else if(intent.getExtras().getString("toggele").equals("stop")){
//stop



            if(MainActivity.mediaPlayer.isPlaying()){
                MainActivity.songStatus = "pause";
                MainActivity.mediaplayerhandler("pause");


                if(MainActivity.iAm == "master") {
                    PlayerFragment.SongStatusButtonParty.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    PlayerFragment_Join.SongStatusButtonParty.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                }
                alertReceiver.now = "play";
                alertReceiver.sendOnChannel1();

            }




        }else if(intent.getExtras().getString("toggele").equals("forward")){
            //forward
            party_handler.MoveForward();

        }else if(intent.getExtras().getString("toggele").equals("backward")){
            //backward
            party_handler.MoveBackwards();
        }
    }

}
