package com.example.AmpMeFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.AmpMeFree.mainActivity.HomeFragment;
import com.example.AmpMeFree.mainActivity.MainActivity;
import com.example.ampme.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search songs from Home, and share a link into the app. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndShareTest {
    /** Types the text into Home's field and presses Enter. */
    static void type(String text) {
        EditText field = HomeFragment.HomeFragmentview.findViewById(R.id.url);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Starts the app and waits for its first list, the search with the empty field. */
    static void startWithList() {
        App.start(null);
        assertTrue(App.runUntil(() -> MainActivity.mAdapter != null, 10));
    }

    /** Starts the app and waits for its first list, then searches. */
    static RecyclerView searchFor(String text, int rows) {
        startWithList();
        return search(text, rows);
    }

    /** Searches from the Home tab and waits for a new list with the given number of rows. */
    static RecyclerView search(String text, int rows) {
        MainActivity.bottomNav.setSelectedItemId(R.id.nav_home);
        MainActivity.mAdapter = null;
        type(text);
        assertTrue(App.runUntil(() -> MainActivity.mAdapter != null
                && HomeFragment.mRecyclerView.getChildCount() == rows, 10));
        return HomeFragment.mRecyclerView;
    }

    static String ask(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void searchListsMatchingTitlesWithThumbnails() {
        RecyclerView list = searchFor("lo fi", 2);
        assertEquals("Lo Fi Beats to Study To", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Lo Fi Rain Sounds", ((TextView) list.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        assertEquals("/watch?v=gH6uVw6aU04", MainActivity.ytIDarray[1]);
        assertTrue(App.runUntil(() -> ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null, 10));
        assertFalse(MainActivity.pd.isShowing());
    }

    @Test
    public void searchThatMatchesNothingLeavesAnEmptyList() {
        assertEquals(0, searchFor("no such song", 0).getAdapter().getItemCount());
    }

    @Test
    public void sharedLinkMakesTheServerFetchTheSong() {
        // The link's own query, with the video id last, reaches the server whole.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?app=desktop&v=gH6uVw6aU04");
        App.start(share);
        assertNotNull(MainActivity.pd);
        assertTrue(App.runUntil(() -> !MainActivity.pd.isShowing(), 10));
        assertTrue(App.runUntil(() -> {
            try {
                return ask("http://ampme-server.example/ampme?checkfinishdownload=https://youtu.be/gH6uVw6aU04").equals("1");
            } catch (IOException e) {
                return false;
            }
        }, 10));
    }
}
