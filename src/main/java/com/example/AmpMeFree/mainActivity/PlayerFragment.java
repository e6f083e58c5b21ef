/*
 * Host-side party player screen. It is one shared fragment instance whose views and state sit in
 * public static fields so that other classes can reach them. onCreateView inflates the layout,
 * stores the views and wires the seek bar, play/pause, skip and favorite buttons. SetSettings
 * needs those views to exist, and needs isOffline, roomNumber, the listening-now fields and
 * MainActivity.img to be set. It opens the database, loads the cover, builds the remove-favorite
 * dialog and starts playback checks on the main thread. Online, a one-second checker asks the
 * server whether the song has finished downloading; offline, party_handler plays local music. A
 * repeating three-second timer moves the seek bar and, in a room with network available, sends
 * master syncs.
 */
package com.example.AmpMeFree.mainActivity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.example.AmpMeFree.SyncAndTime.SyncingClass;
import com.example.AmpMeFree.handlers.Connectivity;
import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.AmpMeFree.handlers.httpHandler;
import com.example.AmpMeFree.notifications.AlertReceiver;
import com.example.AmpMeFree.party.party_handler;
import com.example.ampme.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class PlayerFragment  extends Fragment {
    /////////////////////////////// player and http maipulated fields ///////////////////////////////////////

    //views;
    public static View PlayerFragmentView;
    public static ImageButton SongStatusButtonParty;
    public static ImageView videoView;
    public static ImageButton partyFavButton;
    public static ImageButton partyForwardButton;
    public static ImageButton partyBackwardButton;
    public static TextView alltime;
    public static SeekBar seekBarParty;
    public static TextView currenttime;
    public static ProgressBar progressBarparty;
    public static Context PlayerFragmentContext;
    public static AlertDialog dialog;
    public static TextView alertsign;
    public static TextView stattime;
    public static TextView statcolor;
    //handlers and timers
    public static CountDownTimer durationTimer;
    public static CountDownTimer keeptimechecktimer;
    public static CountDownTimer songstatusChecker;
    public static EditText typeEdittext;
    public static DownloadManager downloadManager;
    //time
    public static Calendar calanderforseekcurrnet;
    public static Calendar calanderforseekAll;
    //downloader adn url binding
    public static httpHandler httpHandler = new httpHandler();
    public static party_handler party_handler = new party_handler();
    //alert variables,vars for downloading
    public static String listningnnow ;
    public static String listningnnowvid;
    //sql helpers
    public static DataBaseHelper dataBaseHelper;
    public static DataBaseHelper dataBaseHelper_party_handler;
    //favroite bool
    public static boolean isFavored;
    /**
     * True until the duration timer first sees playback past five seconds. It then sets the total
     * time and sends the first sync. No code in this file sets it back to true.
     */
    public static boolean IsFirstRunMasterPending = true;
    public static int position;
    //conenction booleans
    public static Toast NetworkErrorToast;
    public static Connectivity NetworkHandlers = new Connectivity();
    public static boolean isConneted;
    //party
    public static int roomNumber = 0;
    public static boolean isOffline;
    public static AlertReceiver alertReceiver = new AlertReceiver();
    public static int duration;
    /**
     * Hand-off between the two timers. When the song checker fires, it sets this flag. The
     * duration timer's next online tick then dismisses the loading dialog and clears the flag, so
     * each check dismisses the dialog at most once.
     */
    public static boolean pdsongcheckerpartyrunonce;
    public static Context contextParty;





    /**
     * Returns the one shared instance and creates it on the first call. MainActivity adds, hides
     * and shows this same object through the static instance field.
     */
    public static PlayerFragment getInstance() {
        if (instance==null)
        {
            instance= new PlayerFragment();
            System.out.println("Creating new instance for playerfragment");
        }
        else
            System.out.println("not creating");
        return instance;
    }
    public static PlayerFragment instance;

    /**
     * Reads PlayerFragmentView and the views stored by onCreateView, so onCreateView must already
     * have run. It creates the timers that MainActivity.listenforEnd cancels on completion. The
     * view work is posted to the main looper, so callers on other threads can use it.
     */
    public static void SetSettings(){


        dataBaseHelper = new DataBaseHelper(PlayerFragmentContext);
        dataBaseHelper_party_handler=dataBaseHelper;
        alltime = PlayerFragmentView.findViewById(R.id.AllTimeParty);
        // Loads the favorites queue right after the helper opens.
        dataBaseHelper.queue();
        // In UTC, so a zone's offset does not shift the playback times they format.
        calanderforseekAll = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calanderforseekcurrnet = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        MainActivity.notificationManager = NotificationManagerCompat.from(PlayerFragmentContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Offline, img is a local file path; online, it is loaded as a URL string.
                if(isOffline){
                    File imgFile = new  File(MainActivity.img);
                    Picasso.with(PlayerFragmentContext).load(imgFile).into(videoView);
                }else{
                    Picasso.with(PlayerFragmentContext).load(MainActivity.img).into(videoView);
                }

                NetworkErrorToast = Toast.makeText(PlayerFragmentContext, "Network Error : Trying again...", Toast.LENGTH_LONG);
                //declare main activity as master
                MainActivity.iAm = "master";
                //build alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getInstance().getActivity());
                builder.setCancelable(true);
                builder.setTitle("Remove From Favorites?");
                builder.setMessage("By conferming the song will be removed");
                builder.setPositiveButton("Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                partyFavButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                                isFavored=false;
                                // Confirming clears the heart icon and the local flag before
                                // party_handler removes the stored favorite.
                                party_handler.removeFavoredSong();
                            }
                        });

                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // nothing here.
                            }
                        });
                dialog = builder.create();
                //get the master by default context
                MainActivity.context=PlayerFragmentContext;
                //listing now number
                statcolor.setTextColor(Color.RED);
                statcolor.setText(listningnnowvid);
                //player stuff
                alertsign.setText("Party ID\n " + roomNumber);
                //check if favored
                if (dataBaseHelper.checkFaved(MainActivity.currentID)) {
                    isFavored=true;
                    partyFavButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                } else {
                    isFavored=false;
                    partyFavButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                }
                //files timmer
                durationTimer = new CountDownTimer(3000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        //listner song progress and update seekbar
                        if (MainActivity.mediaPlayer.isPlaying()) {

                            int pos = MainActivity.mediaPlayer.getCurrentPosition();
                            // Progress is in milliseconds, so the bar's max must be the song
                            // duration in milliseconds for the thumb to line up.
                            seekBarParty.setProgress(pos);
                            calanderforseekcurrnet.setTimeInMillis(MainActivity.mediaPlayer.getCurrentPosition());
                            currenttime.setText(MainActivity.playbackTime(calanderforseekcurrnet));
                        }
                        System.out.println("33");
                        if(!isOffline){
                            System.out.println("1111");
                            System.out.println("run once = "+pdsongcheckerpartyrunonce);
                            if (pdsongcheckerpartyrunonce) {
                                System.out.println("in");
                                MainActivity.pdPlayerFragment.dismiss();
                                pdsongcheckerpartyrunonce = false;


                            }}
                        if (IsFirstRunMasterPending) {
                            // Waits until playback passes 5000 ms before reading the duration and
                            // sending the first sync. For example, a tick at a 6200 ms position
                            // runs this block once and clears the flag.
                            if (MainActivity.mediaPlayer.isPlaying() && MainActivity.mediaPlayer.getCurrentPosition() > 5000) {
                                //setting all time
                                calanderforseekAll.setTimeInMillis(MainActivity.mediaPlayer.getDuration());
                                alltime.setText(MainActivity.playbackTime(calanderforseekAll));
                                IsFirstRunMasterPending=false;
                                statcolor.setText(listningnnowvid + "..");
                                if(NetworkHandlers.isNetworkAvailable()){if(roomNumber!=0){new SyncingClass().execute("master");}}
                            }
                        }
                    }
                    // Each finish while playing sends another master sync when online in a room,
                    // which gives about one sync every three seconds.
                    public void onFinish() {

                        if (MainActivity.mediaPlayer.isPlaying()) {
                            //update ui
                            statcolor.setText(listningnnowvid + "..");
                            if(NetworkHandlers.isNetworkAvailable()){if(roomNumber!=0){new SyncingClass().execute("master");}}
                            //run again
                            durationTimer.start();
                        } else durationTimer.start();
                    }
                };
                // One-shot one-second timer. Only onFinish acts, and nothing in this file restarts
                // it after it fires.
                songstatusChecker = new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        System.out.println("22");
                        if(!pdsongcheckerpartyrunonce){System.out.println("4444");
                            pdsongcheckerpartyrunonce=true;}
                        if(isOffline){System.out.println("656");party_handler.musicOffline();}
                        else{System.out.println("727");System.out.println("http://party-server.example/ampme?checkfinishdownload=" + listningnnow);
                            // Uri.encode escapes the song value for the query string; the printed
                            // line above shows the raw value.
                            httpHandler.CheckSongFullyDownloadedOnserver("http://party-server.example/ampme?checkfinishdownload=" + Uri.encode(listningnnow)); }
                    }
                };
                // Returns the shared player to its idle state so the next song's source can be
                // set.
                MainActivity.mediaPlayer.reset();
                // Online, starts the download checker. Offline, plays local music at once, then
                // asks the server for the song's URL when the network is up, or else shows "NO
                // INTERNET".
                if(!isOffline){System.out.println("11");songstatusChecker.start();}
                else{  System.out.println("122");party_handler.musicOffline();if(NetworkHandlers.isNetworkAvailable()){httpHandler.urlOFFlineParty("http://party-server.example/ampme?urlOffline&link="+Uri.encode(listningnnow)+"&name="+Uri.encode(listningnnowvid)); } else{alertsign.setText("NO INTERNET");}}
            }
        });
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        PlayerFragmentView = inflater.inflate(R.layout.fragment_player, container, false);
        // Stores the application context, so the static field does not hold the activity.
        PlayerFragmentContext = getContext().getApplicationContext();
        alertsign = PlayerFragmentView.findViewById(R.id.alertSign);
        statcolor = PlayerFragmentView.findViewById(R.id.statuscolor);
        SongStatusButtonParty = PlayerFragmentView.findViewById(R.id.SongStatusButtonParty);
        partyFavButton = PlayerFragmentView.findViewById(R.id.partyFavButton);
        partyForwardButton = PlayerFragmentView.findViewById(R.id.songForward);
        partyBackwardButton = PlayerFragmentView.findViewById(R.id.songBackward);
        seekBarParty = PlayerFragmentView.findViewById(R.id.seekBarParty);
        alltime = PlayerFragmentView.findViewById(R.id.AllTimeParty);
        currenttime = PlayerFragmentView.findViewById(R.id.currentTimeParty);
        videoView = PlayerFragmentView.findViewById(R.id.VideoIcon);
        seekBarParty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBarParty) {
                MainActivity.mediaPlayer.seekTo(seekBarParty.getProgress());
            }
            @Override
            public void onProgressChanged(SeekBar seekBarParty, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBarParty) {
            }
        });
        SongStatusButtonParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notification's now field is set to the opposite action, the one the
                // notification should offer next: after a pause it is "play".
                if (MainActivity.mediaPlayer.isPlaying()) {
                    MainActivity.mediaPlayer.pause();
                    MainActivity.songStatus="pause";
                    SongStatusButtonParty.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    alertReceiver.now = "play";
                    alertReceiver.sendOnChannel1();
                } else {
                    MainActivity.mediaPlayer.start();
                    MainActivity.songStatus="play";
                    SongStatusButtonParty.setImageResource(R.drawable.ic_pause_black_24dp);
                    alertReceiver.now = "pause";
                    alertReceiver.sendOnChannel1();
                }
            }
        });
        partyBackwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves back only when offline and not already at index 0.
                if(!(MainActivity.favcurrentSongPlaying==0)){
                    if(isOffline){
                        party_handler.MoveBackwards();
                    }
                }
            }
        });
        partyForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves forward only offline and when not at the last index: with favCount 5,
                // index 4 is ignored. With favCount 0 the last index is -1, so index 0 still
                // passes the check.
                if(!(MainActivity.favcurrentSongPlaying==(MainActivity.favCount-1))){
                    if(isOffline){party_handler.MoveForward();}
                }
            }
        });
        partyFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                party_handler.favButton();
            }
        });
        return PlayerFragmentView;
    }
}
