/*
 * Starts the app from the launcher intent and checks its first screen. The bottom navigation must
 * hold exactly three items titled Home, Player and Favorites, and the notification channel named
 * channel1 must be registered. Home must be added and visible, while the player, join player and
 * favourites fragments are added but hidden. It then runs the main looper until the Home list gets
 * an adapter, expects five catalogue entries, and checks that the progress dialog has closed.
 */
package com.example.AmpMeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.view.Menu;

import com.example.AmpMeFree.mainActivity.FavFragment;
import com.example.AmpMeFree.mainActivity.HomeFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.AmpMeFree.mainActivity.PlayerFragment;
import com.example.AmpMeFree.mainActivity.PlayerFragment_Join;
import com.example.ampme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void opensOnHomeWithNavigationChannelAndTheFullList() {
        // App.start first resets the app's static state, so this test does not depend on what
        // earlier tests in the same run left behind.
        MainActivity activity = App.start(null).get();

        Menu menu = MainActivity.bottomNav.getMenu();
        assertEquals(3, menu.size());
        assertEquals("Home", menu.findItem(R.id.nav_home).getTitle().toString());
        assertEquals("Player", menu.findItem(R.id.nav_player).getTitle().toString());
        assertEquals("Favorites", menu.findItem(R.id.nav_favorites).getTitle().toString());
        assertTrue(HomeFragment.instance.isAdded() && !HomeFragment.instance.isHidden());
        assertTrue(PlayerFragment.instance.isAdded() && PlayerFragment.instance.isHidden());
        assertTrue(PlayerFragment_Join.instance.isAdded() && PlayerFragment_Join.instance.isHidden());
        assertTrue(FavFragment.instance.isAdded() && FavFragment.instance.isHidden());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("channel1"));

        // The search with the empty field lists the whole catalogue.
        assertTrue(App.runUntil(() -> HomeFragment.mRecyclerView.getAdapter() != null, 10));
        assertEquals(5, HomeFragment.mRecyclerView.getAdapter().getItemCount());
        // The dialog is checked only after the list has arrived, so a dialog that was still
        // showing while the search was pending does not count.
        assertFalse(MainActivity.pd.isShowing());
    }
}
