/*
 * Checks hosting a party from a Home search result. It covers playback from the media server, the
 * room number and Party ID label, the seek bar and time labels, the notification's Play/Pause
 * action, and the position uploaded to the sync server. The helpers host, hostParty, notification
 * and icon are also used by FavouritesTest. Tests that call inIndia change the JVM's default zone,
 * and the @After method resets it after every test so later tests see the system zone again.
 */
package com.example.AmpMeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.ampme.R;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** Host a party from a search result. */
@RunWith(RobolectricTestRunner.class)
public class HostPartyTest {
    /** Searches, taps the result and waits until the song plays; answers the room number. */
    static int hostParty(String query) {
        // startWithList restarts the app and waits for the full list, and host then runs the
        // search on that list.
        SearchAndShareTest.startWithList();
        return host(query);
    }

    /** Searches from Home, taps the one result and waits until it plays; answers the room number. */
    static int host(String query) {
        // Taps the first search row, then waits up to 15 seconds for playback, because the source
        // is fetched over the network.
        SearchAndShareTest.search(query, 1).getChildAt(0).performClick();
        assertTrue(App.runUntil(() -> MainActivity.mediaPlayer.isPlaying(), 15));
        // One more second lets the room number and labels that follow playback settle.
        App.run(1);
        return PlayerFragment.roomNumber;
    }

    /**
     * Reads notification id 1 afresh on every call, so callers always see the latest post.
     */
    static Notification notification() {
        NotificationManager manager = MainActivity.context.getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(1);
    }

    /** The device's zone is half an hour off the hour (India, UTC+5:30) until the test ends. */
    static void inIndia() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void deviceZoneBack() {
        // Passing null makes the default zone fall back to the system's own on the next lookup.
        TimeZone.setDefault(null);
    }

    @Test
    public void tappedResultPlaysFromTheMediaServerAndUploadsTheMasterTime() throws Exception {
        // With a half-hour offset, a timestamp shifted by the local zone would be at least 30
        // minutes out and miss the 60-second window at the end.
        inIndia();
        int room = hostParty("acoustic");
        assertTrue(room > 0);
        assertEquals("Party ID\n " + room, PlayerFragment.alertsign.getText().toString());
        assertTrue(PlayerFragment.instance.isVisible());
        assertEquals(DataSource.toDataSource("http://media-host.example/mp3/eF5rSt7zT03.webm"),
                shadowOf(MainActivity.mediaPlayer).getDataSource());
        assertEquals("Pause", notification().actions[0].title.toString());
        // The seek bar's maximum is the duration Robolectric reports, 60 000 ms.
        assertEquals(App.SONG_MS, PlayerFragment.seekBarParty.getMax());

        App.run(6);
        assertTrue(PlayerFragment.seekBarParty.getProgress() > 5000);
        // For progress 7 300 ms the label reads 0:07; this format only holds while progress stays
        // under a minute.
        assertEquals(String.format("0:%02d", PlayerFragment.seekBarParty.getProgress() / 1000), PlayerFragment.currenttime.getText().toString());
        assertEquals("1:00", PlayerFragment.alltime.getText().toString());
        // In this hosted view the title label ends with two dots.
        assertEquals("Acoustic Guitar Evening..", PlayerFragment.statcolor.getText().toString());
        JSONObject upload = new JSONObject(SearchAndShareTest.ask(
                "http://partysync.example/ampme?slaveRequest&roomNumber=" + room));
        assertEquals(App.SONG_MS, upload.getInt("duration"));
        assertTrue(upload.getLong("position") > 5000);
        assertTrue(Math.abs(upload.getLong("ntpTimeStamp") - System.currentTimeMillis()) < 60_000);
    }

    /**
     * Returns the resource id the view's drawable was created from, so icons can be compared with
     * R.drawable values.
     */
    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseFromTheButtonAndTheNotification() throws Exception {
        hostParty("classic");
        // The button toggles at once without a looper run, whereas a notification intent needs
        // App.run before its effect shows.
        PlayerFragment.SongStatusButtonParty.performClick();
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, icon(PlayerFragment.SongStatusButtonParty));
        assertEquals("Play", notification().actions[0].title.toString());

        notification().actions[0].actionIntent.send();
        App.run(0.5);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, icon(PlayerFragment.SongStatusButtonParty));
        assertEquals("Pause", notification().actions[0].title.toString());

        notification().actions[0].actionIntent.send();
        App.run(0.5);
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertEquals("Play", notification().actions[0].title.toString());

        PlayerFragment.SongStatusButtonParty.performClick();
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals("Pause", notification().actions[0].title.toString());
    }

    @Test
    public void lettingGoOfTheSeekBarSeeksThePlayer() {
        hostParty("classic");
        SeekBar bar = PlayerFragment.seekBarParty;
        bar.setProgress(42_000);
        // Sets the progress, then calls onStopTrackingTouch directly, as lifting a finger would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        App.run(0.1);
        int position = MainActivity.mediaPlayer.getCurrentPosition();
        // Allows up to a second past 42 000 ms for the playback during the 0.1-second run.
        assertTrue(position >= 42_000 && position < 43_000);
    }

    @Test
    public void songStatusPollGoesOnUntilTheServerHasTheSong() throws Exception {
        App.start(null);
        App.run(1);
        // Sets the song link and applies the player settings with no room for it on the server
        // yet, so the poll finds nothing and the player stays silent.
        PlayerFragment.listningnnow = "https://www.youtube.com/watch?v=cD4nPq8yR02";
        PlayerFragment.SetSettings();
        App.run(4);
        assertFalse(MainActivity.mediaPlayer.isPlaying());

        // Another host opens the room; the server fetches the song and the poll finds it.
        PlayerFragment.roomNumber = Integer.parseInt(SearchAndShareTest.ask(
                "http://party-server.example/ampme?url=https://www.youtube.com/watch?v=cD4nPq8yR02&img=x&name=y"));
        // The poll keeps running and starts playback once the room opened above has the song.
        assertTrue(App.runUntil(() -> MainActivity.mediaPlayer.isPlaying(), 10));
    }

    @Test
    public void noMasterUploadWhileTheRoomNumberIsZero() {
        hostParty("classic");
        // Zeroes the room after hosting, clears currentNTPtime after 3.5 seconds, and expects it
        // to stay 0 through the next 7 seconds while playback goes on.
        PlayerFragment.roomNumber = 0;
        App.run(3.5);
        MainActivity.currentNTPtime = 0;
        App.run(7);
        assertTrue(MainActivity.mediaPlayer.isPlaying());
        assertEquals(0, MainActivity.currentNTPtime);
    }
}
