/*
 * Covers the start: with a network, the splash closes and Home lists the newest songs the server
 * sends, and the same songs are stored. Without a network, Home falls back to songs already
 * stored. Each test runs Host.setUp before anything else.
 */
package com.evtevik.khmersong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.server.Response;
import com.evtevik.khmersong.server.Server_;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.util.LinkedMultiValueMap;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void startClosesSplashAndListsNewestSongsFromServer() {
        MainActivity_ activity = Host.launch(null);
        // Limit 30, offset 0 and Option 5 form the request whose answer the test compares with
        // both Home and the Song table.
        LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<>();
        param.add("Limit", "30");
        param.add("Option", "5");
        param.add("Offset", "0");
        List<String> served = new ArrayList<>();
        for (Response.Song song : new Server_(RuntimeEnvironment.getApplication()).getSong(param).getData()) {
            served.add(song.getSong_title());
        }

        assertTrue(activity.isHideSplascreen);
        assertEquals(30, served.size());
        // The stored Song rows match the served titles in served order.
        assertEquals(served, titles(SugarRecord.listAll(Song.class)));
        RecyclerView home = Host.homeList(activity);
        assertEquals(30, home.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Only the first three rows are checked, by child index, since they are the ones laid
            // out on screen.
            assertEquals(served.get(i), ((TextView) home.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
    }

    @Test
    public void startOfflineShowsStoredSongs() {
        Song stored = new Song();
        stored.setTitle("Stored song");
        stored.setSignerName("Stored singer");
        stored.setUrl("http://203.0.113.10/ws_music/upload/song/1.wav");
        SugarRecord.save(stored);
        // The network is removed before launch, so the start cannot fetch, and Home shows the
        // single stored row.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        MainActivity_ activity = Host.launch(null);

        RecyclerView home = Host.homeList(activity);
        assertEquals(1, home.getAdapter().getItemCount());
        assertEquals("Stored song", ((TextView) home.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    private static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.getTitle());
        }
        return titles;
    }
}
