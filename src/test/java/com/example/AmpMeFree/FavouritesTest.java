/*
 * Drives favourites through the UI from start to finish: it hosts a party from a search, taps the
 * heart, and completes the downloads the app queued. Those downloads are completed by copying each
 * request's URL to disk. Favourites are then listed, played, stepped through and removed. The
 * static helpers build on one another: favouriteHosted completes the downloads, favouriteTwo
 * stacks two favourites, and playFirstOfTwoFavourites opens the Favorites tab and taps the first
 * row. Assertions read the app's static fields, such as favcurrentSongPlaying, roomNumber and the
 * recycler views, along with the shadows of the media player, download manager and notification
 * manager.
 */
package com.example.AmpMeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.AmpMeFree.handlers.DataBaseHelper;
import com.example.AmpMeFree.mainActivity.FavFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.ampme.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Favourites, added, listed, played offline, stepped through and removed. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /** Where a favourite's files are: the app's external files, Music/<id>/. */
    static String music(String id) {
        // Gives the path without an extension, and callers add .webm for the song or .jpeg for the
        // image. For id X the result ends in files/Music/X/X.
        return Environment.getExternalStoragePublicDirectory("Android/data/com.AmpMeFree.AmpMeFree/files/Music") + "/" + id + "/" + id;
    }

    /**
     * Shadow of the download manager that the app's MainContext returns, so tests can count and
     * read the requests the app queued.
     */
    static ShadowDownloadManager downloads() {
        return shadowOf(MainActivity.MainContext.getSystemService(DownloadManager.class));
    }

    /** Hosts the song a search finds and taps the heart; the device's downloads then complete. */
    static void favourite(String query) throws Exception {
        // host searches from the running app without restarting it, so this call can add a further
        // favourite after an earlier one.
        HostPartyTest.host(query);
        favouriteHosted();
    }

    /** Taps the heart of the hosted song; the device's downloads then complete. */
    static void favouriteHosted() throws Exception {
        // Request ids are read as rising by one from 0, so only the ids from before up to the
        // current count are completed. For example, with 2 earlier requests and 4 now, ids 2 and 3
        // are fetched.
        int before = downloads().getRequestCount();
        PlayerFragment.partyFavButton.performClick();
        for (long id = before; id < downloads().getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
            // Robolectric's external files folder lacks a device's files/ segment: put it back.
            File file = new File(request.getDestination().getPath().replace("/Android/data/com.AmpMeFree.AmpMeFree/Music/",
                    "/Android/data/com.AmpMeFree.AmpMeFree/files/Music/"));
            // Creates the Music/<id>/ folder first, because Files.copy does not create missing
            // parent folders.
            file.getParentFile().mkdirs();
            // Reads the request's URI over the network and writes it where the app will look,
            // replacing any file an earlier copy left.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Two favourites, the Favorites tab shown, and the first of them tapped. */
    static void playFirstOfTwoFavourites() throws Exception {
        favouriteTwo();
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_favorites);
        // One second of looper time lets the tab switch attach the favourites list and lay out its
        // rows before row 0 is tapped.
        App.run(1);
        FavFragment.mRecyclerView.getChildAt(0).performClick();
        // One more second lets the tap start playback and switch to the player.
        App.run(1);
    }

    /**
     * Checks the favourite index, that the player's source is the downloaded local .webm file for
     * that id rather than a network URL, and that the player is playing.
     */
    static void assertPlaying(String id, int index) {
        assertEquals(index, MainActivity.favcurrentSongPlaying);
        assertEquals(DataSource.toDataSource(music(id) + ".webm"), shadowOf(MainActivity.mediaPlayer).getDataSource());
        assertTrue(MainActivity.mediaPlayer.isPlaying());
    }

    /**
     * Reads the title TextView of a laid-out row, so the row must be a child currently attached to
     * the recycler view.
     */
    static String title(int row) {
        return ((TextView) FavFragment.mRecyclerView.getChildAt(row).findViewById(R.id.textView)).getText().toString();
    }

    /** Starts the app and makes two favourites, Classic Rock Anthems and Acoustic Guitar Evening. */
    static void favouriteTwo() throws Exception {
        // The first favourite starts the app through hostParty, and the second reuses the running
        // app through favourite. This leaves the list ordered classic first, then acoustic.
        HostPartyTest.hostParty("classic");
        favouriteHosted();
        favourite("acoustic");
    }

    @Test
    public void heartRequestsSongAndImageAndStoresTheFavourite() throws Exception {
        HostPartyTest.hostParty("acoustic");
        // favouriteHosted is not called, so the requests are inspected as queued rather than
        // completed.
        PlayerFragment.partyFavButton.performClick();

        // The tap queues two requests, one for the song file (id 0) and one for its image (id 1).
        assertEquals(2, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest song = shadowOf(downloads().getRequest(0));
        assertEquals("http://media-server.example/mp3/eF5rSt7zT03.webm", song.getUri().toString());
        // The destination is checked as the app asked for it, before the files/ rewrite that
        // favouriteHosted applies.
        assertTrue(song.getDestination().getPath().endsWith("/Android/data/com.AmpMeFree.AmpMeFree/Music/eF5rSt7zT03/eF5rSt7zT03.webm"));
        assertEquals("Acoustic Guitar Evening", song.getTitle().toString());
        ShadowDownloadManager.ShadowRequest image = shadowOf(downloads().getRequest(1));
        assertEquals("https://www.youtube.com/vi/eF5rSt7zT03/hqdefault.jpg", image.getUri().toString());
        assertTrue(image.getDestination().getPath().endsWith("/Android/data/com.AmpMeFree.AmpMeFree/Music/eF5rSt7zT03/eF5rSt7zT03.jpeg"));
        // The database row already exists at tap time, before any download has completed.
        assertTrue(new DataBaseHelper(MainActivity.MainContext).checkFaved("eF5rSt7zT03"));
        assertEquals(R.drawable.ic_favorite_black_24dp, HostPartyTest.icon(PlayerFragment.partyFavButton));
    }

    @Test
    public void favoritesTabListsEachFavouriteWithItsImage() throws Exception {
        favouriteTwo();
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_favorites);
        App.run(1);
        assertTrue(FavFragment.instance.isVisible());
        assertEquals(2, FavFragment.mRecyclerView.getAdapter().getItemCount());
        assertEquals("Classic Rock Anthems", title(0));
        assertEquals("Acoustic Guitar Evening", title(1));
        // The list's image is the local .jpeg path that music() builds, not the network thumbnail.
        assertEquals(music("eF5rSt7zT03") + ".jpeg", MainActivity.FavexampleList.get(1).getimageurl());
        // Row 1's image view must have a drawable set from that image.
        assertNotNull(((ImageView) FavFragment.mRecyclerView.getChildAt(1).findViewById(R.id.imageView)).getDrawable());
    }

    /**
     * Ids of the two songs that favouriteTwo stores; the download URLs, folder names and file
     * names are all built from them.
     */
    static final String CLASSIC = "iJ7xYz5bV05", ACOUSTIC = "eF5rSt7zT03";

    @Test
    public void tappedFavouritePlaysOfflineTellsTheServerAndSyncs() throws Exception {
        playFirstOfTwoFavourites();
        assertPlaying(CLASSIC, 0);
        assertTrue(PlayerFragment.instance.isVisible());
        assertEquals("Classic Rock Anthems", PlayerFragment.statcolor.getText().toString());
        // The room number arrives later in a server answer, so the test waits up to 5 seconds for
        // it to become positive.
        assertTrue(App.runUntil(() -> PlayerFragment.roomNumber > 0, 5));
        // Half a second more lets the Party ID label catch up with the new room number.
        App.run(0.5);
        assertEquals("Party ID\n " + PlayerFragment.roomNumber, PlayerFragment.alertsign.getText().toString());
        // Runs six seconds so that a position upload has reached the sync server before it is
        // queried.
        App.run(6);
        JSONObject upload = new JSONObject(SearchAndShareTest.ask(
                "http://partysync.example/ampme?slaveRequest&roomNumber=" + PlayerFragment.roomNumber));
        // The uploaded duration is the value Robolectric reports for every source, App.SONG_MS.
        assertEquals(App.SONG_MS, upload.getInt("duration"));
        assertEquals("Classic Rock Anthems", upload.getString("vidName"));

        // A favourite whose file cannot be read is not played.
        ShadowMediaPlayer.addException(DataSource.toDataSource(music(ACOUSTIC) + ".webm"), new IOException("unreadable"));
        // Forward moves to index 1, whose file now throws on setDataSource, so the player does not
        // resume.
        PlayerFragment.partyForwardButton.performClick();
        App.run(0.5);
        assertFalse(MainActivity.mediaPlayer.isPlaying());
    }

    /** The name the party server keeps for the room the player shows. */
    static String roomName() throws Exception {
        // Joins the current room on the party server and takes the vidName field of its JSON
        // answer.
        return new JSONObject(SearchAndShareTest.ask("http://party-server.example/ampme?join=" + PlayerFragment.roomNumber)).getString("vidName");
    }

    @Test
    public void offlineSongNamesReachTheServerWhole() throws Exception {
        HostPartyTest.hostParty("classic");
        // Stores a favourite directly in the database under a name containing & and #, characters
        // that would cut a query string short if sent unencoded.
        new DataBaseHelper(MainActivity.MainContext).favSong("Rock & Roll #1", ACOUSTIC, ACOUSTIC);
        favouriteHosted();
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_favorites);
        App.run(1);
        // Row 0 is the row inserted directly, because it was stored before the hosted classic
        // song.
        FavFragment.mRecyclerView.getChildAt(0).performClick();
        assertTrue(App.runUntil(() -> PlayerFragment.roomNumber > 0, 5));
        assertEquals("Rock & Roll #1", roomName());
        // Each arrow opens a new room for the neighbouring favourite, so the name is read again
        // only after the room number has changed.
        moveToANewRoom(PlayerFragment.partyForwardButton);
        assertEquals("Classic Rock Anthems", roomName());
        moveToANewRoom(PlayerFragment.partyBackwardButton);
        assertEquals("Rock & Roll #1", roomName());
    }

    /**
     * Records the room before the click, then waits up to 5 seconds for roomNumber to differ; a
     * timeout means no new room was opened.
     */
    static void moveToANewRoom(View arrow) {
        int room = PlayerFragment.roomNumber;
        arrow.performClick();
        assertTrue(App.runUntil(() -> PlayerFragment.roomNumber != room, 5));
    }

    /** The notification's action with that title, or null. */
    static Notification.Action action(String title) {
        // Scans the actions of notification 1. A title that is absent, such as Previous on the
        // first favourite, gives null.
        for (Notification.Action each : HostPartyTest.notification().actions) {
            if (each.title.toString().equals(title)) return each;
        }
        return null;
    }

    static void send(String title) throws Exception {
        // Fires the action's PendingIntent, then gives its receiver half a second of looper time.
        action(title).actionIntent.send();
        App.run(0.5);
    }

    @Test
    public void arrowsNotificationAndSongEndMoveToTheNextOrPreviousFavourite() throws Exception {
        playFirstOfTwoFavourites();
        PlayerFragment.partyForwardButton.performClick();
        App.run(0.5);
        assertPlaying(ACOUSTIC, 1);
        assertEquals("Acoustic Guitar Evening", HostPartyTest.notification().extras.getString(Notification.EXTRA_TITLE));
        PlayerFragment.partyBackwardButton.performClick();
        App.run(0.5);
        assertPlaying(CLASSIC, 0);
        send("Next");
        assertPlaying(ACOUSTIC, 1);
        send("Previous");
        assertPlaying(CLASSIC, 0);
        // Seeking to 300 ms before the end lets the following second of looper time reach
        // completion, and completion advances to the next favourite.
        MainActivity.mediaPlayer.seekTo(App.SONG_MS - 300);
        App.run(1);
        assertPlaying(ACOUSTIC, 1);
    }

    @Test
    public void previousStopsAtTheFirstFavouriteAndNextAtTheLast() throws Exception {
        playFirstOfTwoFavourites();
        // On index 0 the notification has no Previous action, and the backward arrow leaves the
        // first favourite playing.
        assertNull(action("Previous"));
        PlayerFragment.partyBackwardButton.performClick();
        App.run(0.5);
        assertPlaying(CLASSIC, 0);

        send("Next");
        // On the last favourite there is no Next action, and the forward arrow stays on index 1.
        assertNull(action("Next"));
        PlayerFragment.partyForwardButton.performClick();
        App.run(0.5);
        assertPlaying(ACOUSTIC, 1);

        // The last one's end leaves the index on it, so Previous plays the one before.
        MainActivity.mediaPlayer.seekTo(App.SONG_MS - 300);
        App.run(1);
        assertEquals(1, MainActivity.favcurrentSongPlaying);
        PlayerFragment.partyBackwardButton.performClick();
        App.run(0.5);
        assertPlaying(CLASSIC, 0);
    }

    /**
     * First asserts the filled heart, so the tap is a removal. It then confirms with the dialog's
     * positive button and expects the outline heart afterwards.
     */
    static void removeThePlayingFavourite() {
        assertEquals(R.drawable.ic_favorite_black_24dp, HostPartyTest.icon(PlayerFragment.partyFavButton));
        PlayerFragment.partyFavButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove From Favorites?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.run(0.5);
        assertEquals(R.drawable.ic_favorite_border_black_24dp, HostPartyTest.icon(PlayerFragment.partyFavButton));
    }

    @Test
    public void confirmingRemovalDeletesTheRowAndFilesAndRefreshesTheList() throws Exception {
        playFirstOfTwoFavourites();
        assertTrue(new File(music(CLASSIC) + ".webm").exists() && new File(music(CLASSIC) + ".jpeg").exists());
        removeThePlayingFavourite();
        assertFalse(new DataBaseHelper(MainActivity.MainContext).checkFaved(CLASSIC));
        // Both the song file and the image file of the removed favourite are deleted from its
        // Music folder.
        assertFalse(new File(music(CLASSIC) + ".webm").exists() || new File(music(CLASSIC) + ".jpeg").exists());
        assertEquals(1, FavFragment.mRecyclerView.getAdapter().getItemCount());
        // The remaining favourite moves up to index 0 of the list the adapter reads.
        assertEquals("Acoustic Guitar Evening", MainActivity.FavexampleList.get(0).getText1());
    }

    @Test
    public void removingTheLastFavouriteEmptiesTheList() throws Exception {
        HostPartyTest.hostParty("acoustic");
        favouriteHosted();
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_favorites);
        App.run(1);
        assertEquals(1, FavFragment.mRecyclerView.getAdapter().getItemCount());
        // Goes back to the player tab, where the heart button is, before removing.
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_player);
        removeThePlayingFavourite();
        // Removing the only favourite leaves the adapter with zero rows rather than clearing the
        // adapter itself.
        assertEquals(0, FavFragment.mRecyclerView.getAdapter().getItemCount());
    }
}
