/*
 * Hosts the app's single screen. A bottom navigation bar switches among a home fragment, a
 * favorites fragment and two player fragments; all four are added once to the same container and
 * afterwards only hidden or shown, so each keeps its views and state across switches. Public
 * static fields hold the state that the fragments and other classes read and write directly: the
 * shared media player, song lists, dialogs, intents and party values. The dialogs, intents, toast
 * and notification manager are only filled in by onCreate, so nothing may use them before it runs.
 * The activity also registers the notification channel, starts the ad SDKs, builds a download
 * progress dialog and formats playback times for the players.
 */
package com.example.AmpMeFree.mainActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.example.AmpMeFree.join.Join;
import com.example.AmpMeFree.party.party;
import com.example.AmpMeFree.party.party_handler;
import com.example.ampme.R;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    //user handlers
    public static party_handler party_handler = new party_handler();
    /////fragment managers
    public static FragmentTransaction Transactions;
    ///////////////////////////////
    //ntp server
    public static TimeStamp atomicNtpTime;
    /**
     * Marked volatile so that a value written on one thread is seen by reads on another.
     */
    public static volatile TimeInfo timeInfo;
    public static NTPUDPClient clientntp;
    public static InetAddress inetAddress;
    public static JSONObject obj;
    public static volatile Long offset;
    public static TimeStamp systemNtpTime;
    public static long currentNTPtime;
    public static long currentTime;
    //////////////////////////////////////////////////////////////////////////////////
    private ProgressDialog pDialog;
    //***************** disp song *******************!
    public static ExampleAdapter mAdapter;
    public static RecyclerView mRecyclerView;
    public static RecyclerView.LayoutManager mLayoutManager;
    public static ArrayList<ExampleItem> exampleList;
    public static RecyclerView FavmRecyclerView;
    public static RecyclerView.LayoutManager FavmLayoutManager;
    public static ArrayList<ExampleItem> FavexampleList;
    public static ExampleAdapter FavmAdapter;
    public static Toast Networkerrortoast;
    public static BottomNavigationView bottomNav;
    public static Intent partyIntent;
    public static Intent roomjoinintent;
    public static ProgressDialog pd;
    public static ProgressDialog pdPlayerFragment;
    public static AlertDialog dialog;
    //notifications fields
    public static NotificationManagerCompat notificationManager;
    public static final String CHANNEL_1_ID = "channel1";
    //media player + party variables
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    public static Context MainContext;
    public static Context context;
    public static String iAm = "Main";
    public static String songStatus = "play";
    public static boolean songcached = false;
    public static boolean allowedonce = true;
    public static String song = "";
    public static String last_join = "";
    public static String next_join = "";
    public static String begining_time = "";
    public static String jsonfile = "";
    public static String[] ytvidsjson;
    /**
     * Fixed arrays of 40 slots each, allocated at class load.
     */
    public static String[] ytIDarray = new String[40];
    public static String[] ytNameVid = new String[40];
    public static String[] ytImage = new String[40];
    public static String[] FavytIDarray = new String[40];
    public static String[] FavytNameVid = new String[40];
    public static String[] FavytImage = new String[40];
    public static boolean cameBack= false;
    /**
     * Index of the current favorite in the queue. PlayerFragment's backward and forward buttons
     * compare it with 0 and with favCount - 1.
     */
    public  static int  favcurrentSongPlaying = 0;
    public  static int favCount = 0;
    public static String lisitingnowName = "";
    public static String img = "";
    public static String currentID = "";

    //listener
    public static int CurrentFragmentName = R.id.nav_home;
    /**
     * Switches tabs by hiding the fragment recorded in CurrentFragmentName and showing the chosen
     * one, each in its own committed transaction. Reselecting the current tab returns early, so
     * nothing is hidden or shown.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListenr = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            //selected fragment
            Fragment selectedfrag = null;
            //show new selected fragment
            if(CurrentFragmentName==menuItem.getItemId())return true;
            switch (menuItem.getItemId()) {


                case R.id.nav_home:
                    selectedfrag = HomeFragment.getInstance();
                    break;
                case R.id.nav_player:
                    // The player tab shows the join player when the home fragment's calling value
                    // is "join", and the host player otherwise.
                    if(HomeFragment.calling.equals("join"))selectedfrag=PlayerFragment_Join.getInstance();
                    else selectedfrag = PlayerFragment.getInstance();
                    break;
                case R.id.nav_favorites:
                    // Refreshes the favorites data before the tab is shown, but only once the
                    // fragment has created its helper.
                    if(FavFragment.dataBaseHelper!=null){FavFragment.dataBaseHelper.allFav();FavFragment.dataBaseHelper.queue();}
                    selectedfrag = FavFragment.getInstance();
                    break;
            }
            //hide selected fragment
            switch(CurrentFragmentName) {




                case R.id.nav_home:
                    getSupportFragmentManager().beginTransaction().hide(HomeFragment.instance).commit();
                    break;
                // The Player tab may be showing either player.
                case R.id.nav_player:getSupportFragmentManager().beginTransaction().hide(PlayerFragment.instance).hide(PlayerFragment_Join.instance).commit();
                    break;
                // Hides only the join player.
                case 10:getSupportFragmentManager().beginTransaction().hide(PlayerFragment_Join.instance).commit();
                    break;
                case R.id.nav_favorites:getSupportFragmentManager().beginTransaction().hide(FavFragment.instance).commit();
                    break;
            }
            // Recorded before the show transaction, so the next switch hides the fragment that is
            // about to appear.
            CurrentFragmentName=menuItem.getItemId();
            System.out.println("showing frag..");
            //show new
            getSupportFragmentManager().beginTransaction().show(selectedfrag).commit();
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        // On the home tab, back does nothing at all: super is never called, so back never closes
        // the activity from here.
        if (CurrentFragmentName == R.id.nav_home) return;
        switch(CurrentFragmentName) {
            //hide selected fragment
            case 10:
            case R.id.nav_player:getSupportFragmentManager().beginTransaction().hide(PlayerFragment.instance).hide(PlayerFragment_Join.instance).commit();
                break;
            case R.id.nav_favorites:getSupportFragmentManager().beginTransaction().hide(FavFragment.instance).commit();
                break;
        }
        //show home
        CurrentFragmentName=R.id.nav_home;
        getSupportFragmentManager().beginTransaction().show(HomeFragment.getInstance()).commit();
        bottomNav.setSelectedItemId(R.id.nav_home);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(navListenr);
        //set the default
        if (savedInstanceState == null) {
            // Each player is added and then hidden in separate transactions. The commits are
            // queued and run in order, so each fragment exists before it is hidden.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, PlayerFragment.getInstance()).commit();
            getSupportFragmentManager().beginTransaction().hide(PlayerFragment.instance).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, PlayerFragment_Join.getInstance()).commit();
            getSupportFragmentManager().beginTransaction().hide(PlayerFragment_Join.instance).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, FavFragment.getInstance()).commit();
            getSupportFragmentManager().beginTransaction().hide(FavFragment.instance).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, HomeFragment.getInstance()).commit();
        }
        // Created here, and created again by PlayerFragment.SetSettings from the fragment's
        // context.
        notificationManager = NotificationManagerCompat.from(this);
        //ads init
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Built once here so other classes can show the same toast again without creating a new
        // one.
        Networkerrortoast = Toast.makeText(getApplicationContext(), "Network Error : Check your internet connection", Toast.LENGTH_LONG);


        //intiate notifications
        createNotificationChannels();
        //initate media player
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        //party comm mode
        partyIntent = new Intent(this, party.class);
        roomjoinintent = new Intent(this, Join.class);
        //context
        MainContext = context = getApplicationContext();
        //progress dialog for new song download
        pd = new ProgressDialog(this);
        pd.setMessage("Please wait Initiating Session");
        pd.setCancelable(false);
        //party wait while song buffers
        pdPlayerFragment = new ProgressDialog(this);
        pdPlayerFragment.setMessage("Please wait While song loads...");
        pdPlayerFragment.setCancelable(false);

    }

    /**
     * For progress_bar_type, builds a horizontal dialog with a 0 to 100 range and shows it before
     * returning it. Any other ID gets null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    public static final int progress_bar_type = 0;

    /**
     * Any word other than "pause" or "start" does nothing.
     */
    public static void mediaplayerhandler(String what) {
        if (what.equals("pause")) mediaPlayer.pause();
        else if (what.equals("start")) mediaPlayer.start();
    }

    /**
     * The playback time a calendar in UTC holds, as minutes (hours counted in them) and two-digit
     * seconds: 125000 ms reads "2:05" and 3900000 ms (65 min) "65:00".
     */
    public static String playbackTime(Calendar time) {
        // Days are not counted in the result: 25 hours (90000000 ms) gives HOUR_OF_DAY 1, so it
        // reads "60:00".
        return String.format("%d:%02d", time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE), time.get(Calendar.SECOND));
    }

    /**
     * Replaces any earlier completion listener on the shared player. The callback cancels both
     * PlayerFragment timers, so PlayerFragment.SetSettings must have created them before a song
     * can finish.
     */
    public static void listenforEnd() {
        // stop timers and notifications when the song ends
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                PlayerFragment.songstatusChecker.cancel();
                PlayerFragment.durationTimer.cancel();
                MainActivity.notificationManager.cancelAll();

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows an ad only when ads are ready and cameBack is set, clearing the flag first so the
        // ad shows once per return. If ads are not ready, it initializes the SDK instead and
        // leaves cameBack set for a later resume.
        if(UnityAds.isReady()){
            if(cameBack){
                cameBack=false;
                UnityAds.show(this);
            }
        }else{
            UnityAds.initialize(this, "YOUR_UNITY_GAME_ID", Unityadslistner);
        }

    }

    private void createNotificationChannels() {
        // Notification channels exist only from API 26 (O) on; older versions skip this block, and
        // channel1 is never created there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel1 = new NotificationChannel(CHANNEL_1_ID, "Channel 1", NotificationManager.IMPORTANCE_HIGH);
            channel1.setDescription("This is Channel 1");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel1);
        }
    }
    private final UnityListner Unityadslistner = new UnityListner();


    /**
     * Every callback is empty; the class only fills the listener parameter of UnityAds.initialize.
     */
    private class UnityListner implements IUnityAdsListener{

        @Override
        public void onUnityAdsReady(String s) {

        }

        @Override
        public void onUnityAdsStart(String s) {

        }

        @Override
        public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {

        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {

        }
    }
}
