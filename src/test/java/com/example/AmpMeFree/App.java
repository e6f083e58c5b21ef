package com.example.AmpMeFree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.example.AmpMeFree.mainActivity.FavFragment;
import com.example.AmpMeFree.mainActivity.HomeFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.AmpMeFree.notifications.AlertReceiver;
import com.example.ampme.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as a fresh process would, and runs its main looper in step with real time. */
public final class App {
    /** The duration Robolectric's MediaPlayer is told for every source the app sets. */
    public static final int SONG_MS = 60_000;

    private App() {
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // The app keeps its state in static fields; a new process would start them afresh.
        HomeFragment.instance = null;
        PlayerFragment.instance = null;
        PlayerFragment_Join.instance = null;
        FavFragment.instance = null;
        HomeFragment.calling = "";
        MainActivity.mAdapter = null;
        MainActivity.CurrentFragmentName = R.id.nav_home;
        MainActivity.mediaPlayer = new MediaPlayer();
        MainActivity.iAm = "Main";
        MainActivity.songStatus = "play";
        MainActivity.songcached = false;
        MainActivity.allowedonce = true;
        MainActivity.favcurrentSongPlaying = 0;
        PlayerFragment.roomNumber = 0;
        PlayerFragment.isOffline = false;
        PlayerFragment.isFavored = false;
        PlayerFragment.IsFirstRunMasterPending = true;
        PlayerFragment.pdsongcheckerpartyrunonce = false;
        PlayerFragment_Join.IsFirstRunMasterPending = true;
        AlertReceiver.now = "pause";
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper for the given time, letting network answers and timers arrive. */
    public static void run(double seconds) {
        runUntil(() -> false, seconds);
    }

    /** Runs the main looper until the condition holds or the time is up; tells which. */
    public static boolean runUntil(BooleanSupplier condition, double seconds) {
        // Each step moves the looper's clock 50 ms and sleeps 50 ms of real time.
        for (long step = 0; step < seconds * 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
