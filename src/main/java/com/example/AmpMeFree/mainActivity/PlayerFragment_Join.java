/*
 * Runs the party player screen shown to a guest who joins a room. onCreateView inflates the layout
 * and stores the view and widgets in static fields so other classes can reach them. It also wires
 * the sync button, the seek bar and the play/pause button to MainActivity.mediaPlayer. The static
 * SetSettings builds a database helper and UTC calendars, then posts main-thread work that creates
 * two CountDownTimers: durationTimer polls playback once a second to move the seek bar and time
 * labels, and songstatusChecker fires once after a second to check, offline or through the server,
 * whether the song is ready. SetSettings reads the widget fields, so onCreateView must have run
 * before it is called.
 */
package com.example.AmpMeFree.mainActivity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import com.example.AmpMeFree.SyncAndTime.SyncingClass;
import com.example.AmpMeFree.handlers.Connectivity;
import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.AmpMeFree.handlers.httpHandler;
import com.example.AmpMeFree.notifications.AlertReceiver;
import com.example.AmpMeFree.party.party_handler;
import com.example.ampme.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Every field is static, so other classes share the same widgets, timers and flags, and each new
 * onCreateView overwrites the widget references.
 */
public class PlayerFragment_Join extends Fragment {

    /**
     * Shared HTTP helper that songstatusChecker uses to ask the server whether the room's song has
     * finished downloading.
     */
    public static httpHandler httpHandler = new httpHandler();
    /**
     * Filled lazily by getInstance; ytSearchJson reads it to hide this fragment when a new party
     * starts.
     */
    public static PlayerFragment_Join instance;
    /**
     * onCreateView sets PlayerFragmentContext to this fragment's application context, and
     * SetSettings later replaces it with PlayerFragment's application context.
     */
    public static Context PlayerFragmentContext, contextParty;   //To Allow Other Classes to Access Context
    public static View PlayerFragmentView;  //To Allow Other Classes to Access View
    //To allow dialog
    public static AlertDialog dialog;
    //EditText
    public static EditText typeEdittext;

    /**
     * Room number appended as the checkFinishSlaveJoin query value in songstatusChecker.
     */
    public static int roomNumber;
    //Party Room Elements
    public static ImageButton SongStatusButtonParty;
    public static ImageButton partyForwardButton;
    public static ImageButton partyBackwardButton;
    public static ImageButton partyFavButton;
    public static SeekBar seekBarParty;
    public static TextView alltime;
    public static TextView currenttime;
    public static ProgressBar progressBarparty;
    public static ImageView videoView;
    public static DownloadManager downloadManager;
    public static TextView alertsign;
    public static TextView statcolor;
    public static TextView stattime;
    public static Button btn_sync;

    /**
     * Both calendars are reused to format millisecond positions as minute:second text. They are
     * in UTC, so a zone's offset does not shift those times.
     */
    public static Calendar calanderforseekAll;
    public static Calendar calanderforseekcurrnet;
    /**
     * Chooses what songstatusChecker does when it finishes: true calls party_handler.musicOffline,
     * false queries the server.
     */
    public static boolean isOffline;

    public static party_handler party_handler = new party_handler();
    public static Connectivity NetworkHandlers = new Connectivity();
    public static AlertReceiver alertReceiver = new AlertReceiver();
    public static DataBaseHelper dataBaseHelper, dataBaseHelper_party_handler;

    public static boolean isFavored,isConneted;
    public static CountDownTimer songstatusChecker;
    public static CountDownTimer durationTimer;
    public static int duration;
    public static int position;
    public static CountDownTimer keeptimechecktimer;
    public static Toast NetworkErrorToast;
    /**
     * Stays true until the total-duration label has been filled once; for example, a tick at
     * position 6200 ms while playing sets alltime and clears the flag, and later ticks skip that
     * branch.
     */
    public static boolean IsFirstRunMasterPending = true;
    /**
     * Set to true the first time songstatusChecker finishes.
     */
    public static boolean pdsongcheckerpartyrunonce = false;
    //Public Getter for Single Ton Class
    public static PlayerFragment_Join getInstance() {
        // The fragment is created on the first call only, and later calls return the same object;
        // the println reports which path ran.
        if(instance == null) {
            instance = new PlayerFragment_Join();
            System.out.println("Creating new instance for Join Player Fragment");
        }else{
            System.out.println("not creating");
        }
        return instance;
    }

    public static String listningnnow;
    public static String listningnnowvid;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        PlayerFragmentView = inflater.inflate(R.layout.fragment_player_join,container,false);
        // The application context is stored statically because it outlives this fragment.
        PlayerFragmentContext = getContext().getApplicationContext();
        //Seek Bar Party Room Variables
        alertsign = PlayerFragmentView.findViewById(R.id.alertSign);
        statcolor = PlayerFragmentView.findViewById(R.id.statuscolor);
        SongStatusButtonParty = PlayerFragmentView.findViewById(R.id.SongStatusButtonParty);
        seekBarParty = PlayerFragmentView.findViewById(R.id.seekBarParty);
        alltime = PlayerFragmentView.findViewById(R.id.AllTimeParty);
        currenttime = PlayerFragmentView.findViewById(R.id.currentTimeParty);
        videoView = PlayerFragmentView.findViewById(R.id.VideoIcon);
        btn_sync = PlayerFragmentView.findViewById(R.id.btn_sync_join);

        // Starts a SyncingClass task with the "slave" argument.
        btn_sync.setOnClickListener(new View.OnClickListener() {
            //you are syncing slave
            @Override
            public void onClick(View v) {
                new SyncingClass().execute("slave");

            }
        });
        seekBarParty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the user lets go of the thumb, so a drag causes one seek;
                // progress is in milliseconds because durationTimer sets it from
                // getCurrentPosition.
                MainActivity.mediaPlayer.seekTo(seekBar.getProgress());
            }
        });
        SongStatusButtonParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback, and before sendOnChannel1 is called AlertReceiver.now is set
                // to the action opposite to the new state.
                if (MainActivity.mediaPlayer.isPlaying()) {
                    MainActivity.mediaPlayer.pause();
                    MainActivity.songStatus = "pause";
                    SongStatusButtonParty.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    AlertReceiver.now = "play";
                    AlertReceiver.sendOnChannel1();
                } else {
                    MainActivity.mediaPlayer.start();
                    MainActivity.songStatus = "play";
                    SongStatusButtonParty.setImageResource(R.drawable.ic_pause_black_24dp);
                    AlertReceiver.now = "pause";
                    AlertReceiver.sendOnChannel1();
                }
            }
        });
        return PlayerFragmentView;
    }

    //Sets up the join player's controls and timers on the main thread
    public static void SetSettings() {

        // Both helper fields refer to this single DataBaseHelper object.
        dataBaseHelper = new DataBaseHelper(PlayerFragmentContext);
        dataBaseHelper_party_handler = dataBaseHelper;

        calanderforseekAll = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calanderforseekcurrnet = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The notification manager is built only when a context has been stored.
        if (PlayerFragmentContext != null) MainActivity.notificationManager = NotificationManagerCompat.from(PlayerFragmentContext);

        // View changes and CountDownTimer creation run here because a CountDownTimer needs a
        // Looper on the thread that makes it and views may only be changed on the main thread, so
        // SetSettings itself can be called from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Requires PlayerFragment's instance to be attached, since its context is read
                // here.
                PlayerFragmentContext = PlayerFragment.getInstance().getContext().getApplicationContext();
                MainActivity.context = PlayerFragmentContext;
                NetworkErrorToast = Toast.makeText(PlayerFragment.PlayerFragmentContext,"Network Error : Trying again...", Toast.LENGTH_LONG);
                MainActivity.iAm = "master";
                statcolor.setTextColor(Color.RED);

                // Replaces the click listener with one that also runs SyncingClass with "slave".
                btn_sync.setOnClickListener(new View.OnClickListener() {
                    //you are syncing slave
                    @Override
                    public void onClick(View v) {
                        new SyncingClass().execute("slave");

                    }
                });
                // Runs 3000 ms with a tick each 1000 ms, and onFinish restarts it, so it keeps
                // polling once a second until something cancels it.
                durationTimer = new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (MainActivity.mediaPlayer.isPlaying()) {
                            int currentPosition = MainActivity.mediaPlayer.getCurrentPosition();
                            seekBarParty.setProgress(currentPosition);
                            calanderforseekcurrnet.setTimeInMillis(MainActivity.mediaPlayer.getCurrentPosition());
                            currenttime.setText(MainActivity.playbackTime(calanderforseekcurrnet));
                        }
                        // The total duration is read only after playback passes 5000 ms, and only
                        // once per song while the flag is set.
                        if(IsFirstRunMasterPending && MainActivity.mediaPlayer.isPlaying() && MainActivity.mediaPlayer.getCurrentPosition() > 5000){
                            calanderforseekAll.setTimeInMillis(MainActivity.mediaPlayer.getDuration());
                            alltime.setText(MainActivity.playbackTime(calanderforseekAll));
                            IsFirstRunMasterPending = false;
                        }
                    }

                    @Override
                    public void onFinish() {
                        durationTimer.start();  //for party room
                    }
                };

                // One-shot timer: the empty onTick means only onFinish matters, one second after
                // start.
                songstatusChecker = new CountDownTimer(1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {


                    }

                    @Override
                    public void onFinish() {
                        System.out.println("22");
                        if (!pdsongcheckerpartyrunonce) {
                            System.out.println("4444");
                            pdsongcheckerpartyrunonce = true;
                        }
                        // Offline rooms are handled locally; otherwise the server is asked whether
                        // the song for roomNumber has fully downloaded.
                        if (isOffline) {
                            System.out.println("656");
                            party_handler.musicOffline();

                        } else {
                            System.out.println("727");
                            System.out.println("http://party-server.example/ampme?checkFinishSlaveJoin="+roomNumber);
                            httpHandler.CheckSongFullyDownloadedOnserver("http://party-server.example/ampme?checkFinishSlaveJoin="+roomNumber);
                        }
                    }
                };
                // Puts the player back in the idle state before the status check starts, so it
                // must be prepared again before it can play.
                MainActivity.mediaPlayer.reset();
                songstatusChecker.start();
            }
        });
    }
}
