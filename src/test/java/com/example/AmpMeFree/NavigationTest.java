/*
 * Checks which of the four fragments is visible after bottom-navigation taps and Back presses.
 * shown runs the looper briefly so fragment transactions settle, then names every fragment that is
 * not hidden, and tap selects a menu item and returns that name. Back from another screen returns
 * to Home and selects its item, while Back on Home leaves the activity open. After a join, the
 * Player tab leads to the join player.
 */
package com.example.AmpMeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.fragment.app.Fragment;

import com.example.AmpMeFree.mainActivity.FavFragment;
import com.example.AmpMeFree.mainActivity.HomeFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.ampme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Move between screens with the bottom navigation and Back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /** The one screen showing, by name ("none" or several joined by '+' otherwise). */
    static String shown() {
        // 0.2 seconds lets pending fragment transactions commit before visibility is read.
        App.run(0.2);
        StringBuilder names = new StringBuilder();
        Fragment[] fragments = {HomeFragment.instance, PlayerFragment.instance, PlayerFragment_Join.instance, FavFragment.instance};
        String[] labels = {"home", "player", "join", "favorites"};
        for (int i = 0; i < fragments.length; i++) {
            // Joins the names with '+', so two visible fragments give for example home+player,
            // which fails a comparison with a single name.
            if (!fragments[i].isHidden()) names.append(names.length() == 0 ? "" : "+").append(labels[i]);
        }
        return names.length() == 0 ? "none" : names.toString();
    }

    static String tap(int item) {
        MainActivity.bottomNav.setSelectedItemId(item);
        return shown();
    }

    @Test
    public void tabsShowTheirScreenAndBackReturnsHome() {
        MainActivity activity = App.start(null).get();
        assertEquals("home", shown());
        assertEquals("player", tap(R.id.nav_player));
        assertEquals("favorites", tap(R.id.nav_favorites));
        // Tapping the tab that is already selected keeps the same screen.
        assertEquals("favorites", tap(R.id.nav_favorites));
        activity.onBackPressed();
        assertEquals("home", shown());
        assertEquals(R.id.nav_home, MainActivity.bottomNav.getSelectedItemId());
        assertEquals("player", tap(R.id.nav_player));
        activity.onBackPressed();
        assertEquals("home", shown());
        // Back on Home changes nothing, and the activity is not finishing.
        activity.onBackPressed();
        assertEquals("home", shown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playerTabShowsTheJoinPlayerAfterAJoin() throws Exception {
        // joinRoom restarts the app and joins a room, leaving the join player showing.
        JoinPartyTest.joinRoom();
        MainActivity activity = (MainActivity) HomeFragment.instance.getActivity();
        assertEquals("join", shown());
        activity.onBackPressed();
        assertEquals("home", shown());
        // After a join, the Player tab shows the join player rather than the host's player.
        assertEquals("join", tap(R.id.nav_player));
        assertEquals("favorites", tap(R.id.nav_favorites));
        assertEquals("join", tap(R.id.nav_player));
        activity.onBackPressed();
        assertEquals("home", shown());
    }
}
