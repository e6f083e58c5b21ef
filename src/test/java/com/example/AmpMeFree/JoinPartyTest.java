package com.example.AmpMeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.AmpMeFree.SyncAndTime.JsonClass;
import com.example.AmpMeFree.SyncAndTime.SyncingClass;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** Join a party by its number, and sync as a guest. */
@RunWith(RobolectricTestRunner.class)
public class JoinPartyTest {
    /** A room opened on the party server as a host's device opens it. */
    static String hostsRoom() throws Exception {
        return SearchAndShareTest.ask("http://party-server.example/ampme?url=https://www.youtube.com/watch?v=aB3kLm9xQ01"
                + "&img=https://www.youtube.com/vi/aB3kLm9xQ01/hqdefault.jpg&name=Lo%20Fi%20Beats%20to%20Study%20To");
    }

    static String joinRoom() throws Exception {
        String room = hostsRoom();
        SearchAndShareTest.startWithList();
        SearchAndShareTest.type(room);
        assertTrue(App.runUntil(() -> MainActivity.mediaPlayer.isPlaying(), 15));
        App.run(1);
        return room;
    }

    @After
    public void deviceZoneBack() {
        TimeZone.setDefault(null);
    }

    @Test
    public void joiningARoomPlaysItsSong() throws Exception {
        HostPartyTest.inIndia();
        String room = joinRoom();
        assertTrue(PlayerFragment_Join.instance.isVisible());
        assertEquals(Integer.parseInt(room), PlayerFragment_Join.roomNumber);
        assertEquals(DataSource.toDataSource("http://media-host.example/mp3/aB3kLm9xQ01.webm"),
                shadowOf(MainActivity.mediaPlayer).getDataSource());
        assertEquals("Lo Fi Beats to Study To", PlayerFragment_Join.statcolor.getText().toString());
        assertEquals("Pause", HostPartyTest.notification().actions[0].title.toString());
        assertEquals(App.SONG_MS, PlayerFragment_Join.seekBarParty.getMax());
        App.run(5);
        assertTrue(PlayerFragment_Join.seekBarParty.getProgress() > 5000);
        assertEquals(String.format("0:%02d", PlayerFragment_Join.seekBarParty.getProgress() / 1000), PlayerFragment_Join.currenttime.getText().toString());
        assertEquals("1:00", PlayerFragment_Join.alltime.getText().toString());
    }

    @Test
    public void anUnknownRoomStartsNothing() {
        SearchAndShareTest.startWithList();
        SearchAndShareTest.type("987654");
        App.run(4);
        assertFalse(MainActivity.mediaPlayer.isPlaying());
        assertNull(shadowOf(MainActivity.mediaPlayer).getDataSource());
        assertFalse(MainActivity.pd.isShowing());
    }

    @Test
    public void syncButtonSeeksByTheHostsDrift() throws Exception {
        String room = joinRoom();
        // The host's device uploads its position 10 s ahead of the guest's, at NTP time now.
        int guest = MainActivity.mediaPlayer.getCurrentPosition();
        long ntpNow = System.currentTimeMillis() + MainActivity.offset;
        SearchAndShareTest.ask("http://partysync.example/ampme.php?masterUpload&duration=" + App.SONG_MS
                + "&position=" + (guest + 10_000) + "&ntpTimeStamp=" + ntpNow + "&roomNumber=" + room);
        PlayerFragment_Join.btn_sync.performClick();
        assertTrue(App.runUntil(() -> MainActivity.mediaPlayer.getCurrentPosition() > guest + 10_000, 10));
        assertTrue(MainActivity.mediaPlayer.getCurrentPosition() < guest + 14_000);
    }

    @Test
    public void driftOver50msIsCorrectedEitherWayAndSmallerDriftIsLeft() throws Exception {
        App.start(null);
        MainActivity.mediaPlayer.setDataSource("http://media-host.example/mp3/x.webm");
        MainActivity.mediaPlayer.prepare();
        MainActivity.mediaPlayer.seekTo(20_000); // paused there, so only the sync moves it
        shadowOf(Looper.getMainLooper()).idle();
        SyncingClass.offset = 0;

        // Each sync measures the drift set here plus the milliseconds it takes (up to 200 allowed
        // here, for a cold first run): the clock runs on.
        int guest = MainActivity.mediaPlayer.getCurrentPosition();
        assertEquals(guest - 900, afterSync(guest - 1_000), 100); // 1 s ahead: back by 1 s
        guest = MainActivity.mediaPlayer.getCurrentPosition();
        assertEquals(guest + 1_350, afterSync(guest + 1_000), 100); // 1 s late: forward by 1 s and 250 ms more
        guest = MainActivity.mediaPlayer.getCurrentPosition();
        assertEquals(guest, afterSync(guest + 20), 0); // 20 ms late: left alone

        // A sync whose fetch fails (the server answers 404) leaves the guest where it is.
        new JsonClass().execute("http://partysync.example/mp3/none.json", "slave");
        App.run(1);
        assertEquals(guest, MainActivity.mediaPlayer.getCurrentPosition());
    }

    /** Runs the guest's sync against a host at the given position now; answers the guest's new position. */
    private static double afterSync(int hostPosition) {
        SyncingClass.SyncSlavejsonString = "{\"duration\":60000,\"position\":" + hostPosition + ",\"ntpTimeStamp\":"
                + System.currentTimeMillis() + ",\"vidName\":\"v\",\"imgLink\":\"i\"}";
        new JsonClass().SlaveJsonFinisher();
        shadowOf(Looper.getMainLooper()).idle();
        return MainActivity.mediaPlayer.getCurrentPosition();
    }
}
