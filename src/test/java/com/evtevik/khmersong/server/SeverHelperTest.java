/*
 * Checks the guards that SeverHelper puts on repeated or overlapping song requests, the time
 * windows that limit singer and search-text fetches, and how HttpInterceptor turns a missing or
 * unreachable network into a failed request. Each test builds a fresh SeverHelper and Server_ on
 * the Robolectric application after Host.setUp. The Recorder classes log listener callbacks as
 * short strings or booleans, so the order of callbacks can be compared in one assertion. The
 * timestamps stored under lastCallApiGetSinger and lastCallApiGetSearchText are written directly,
 * placing the last fetch just inside or just outside its window.
 */
package com.evtevik.khmersong.server;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtevik.khmersong.Host;
import com.evtevik.khmersong.db.SearchText;
import com.evtevik.khmersong.db.Singer;
import com.evtevik.khmersong.db.Song;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.web.client.ResourceAccessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import evtevik.tool.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of SeverHelper that search and the singer list rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SeverHelperTest {

    private Application app;
    private Server server;
    private SeverHelper helper;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        server = new Server_(app);
        helper = new SeverHelper();
    }

    @Test
    public void repeatedPageIsDroppedUntilReset() {
        Recorder first = new Recorder();
        // The offset and the case of the text differ from the first call, yet this call is dropped
        // as a repeat until reset.
        helper.callApiGetSong(0, "SongTitle", "moon", "1", first, app, server);
        Recorder again = new Recorder();
        helper.callApiGetSong(29, "SongTitle", "MOON", "1", again, app, server);
        helper.reset();
        Recorder afterReset = new Recorder();
        helper.callApiGetSong(0, "SongTitle", "moon", "1", afterReset, app, server);

        // A served page gives start, then the raw songs, then the 6 stored songs, in that order.
        assertEquals(Arrays.asList("start", "raw", "data 6"), first.events);
        assertEquals(Collections.emptyList(), again.events);
        assertEquals(first.events, afterReset.events);
    }

    @Test
    public void callWhileLoadingIsDropped() {
        final Recorder inner = new Recorder();
        // The outer listener starts a second request from inside onLoadStart, while the first one
        // is still loading; that inner call must report nothing.
        Recorder outer = new Recorder() {
            @Override
            public void onLoadStart() {
                super.onLoadStart();
                helper.callApiGetSong(0, "SongTitle", "star", "1", inner, app, server);
            }
        };
        helper.callApiGetSong(0, "SongTitle", "moon", "1", outer, app, server);

        assertEquals(Arrays.asList("start", "raw", "data 6"), outer.events);
        assertEquals(Collections.emptyList(), inner.events);
    }

    @Test
    public void singersAreFetchedAtMostOnceAnHour() {
        // The stored singer makes the count 1 before any fetch, so a skipped fetch leaves it at 1.
        Singer stored = new Singer();
        stored.setSingerId("9");
        stored.setSingerName("Stored Singer");
        SugarRecord.save(stored);
        RecorderV1 recorder = new RecorderV1();

        // At 59 minutes the last fetch is still inside the hour, so the call finishes without data
        // (false); at 61 minutes it fetches and finishes with data (true).
        SharedPrefUtils.setLong(app, "lastCallApiGetSinger", System.currentTimeMillis() - 59 * 60000L);
        helper.callApiGetSinger(app, server, recorder);
        assertEquals(1, SugarRecord.count(Singer.class));
        SharedPrefUtils.setLong(app, "lastCallApiGetSinger", System.currentTimeMillis() - 61 * 60000L);
        helper.callApiGetSinger(app, server, recorder);

        assertEquals(Arrays.asList(false, true), recorder.finished);
        assertEquals(8, SugarRecord.count(Singer.class));
    }

    @Test
    public void searchTextsAreFetchedAtMostOnceADay() {
        SearchText stored = new SearchText();
        stored.setText("Stored text");
        SugarRecord.save(stored);
        RecorderV1 recorder = new RecorderV1();

        // 23 hours is inside the day and 25 hours is outside it, which gives false and then true;
        // the fetch leaves 20 rows.
        SharedPrefUtils.setLong(app, "lastCallApiGetSearchText", System.currentTimeMillis() - 23 * 3600000L);
        helper.callApiGetSearchText(app, server, recorder);
        assertEquals(1, SugarRecord.count(SearchText.class));
        SharedPrefUtils.setLong(app, "lastCallApiGetSearchText", System.currentTimeMillis() - 25 * 3600000L);
        helper.callApiGetSearchText(app, server, recorder);

        assertEquals(Arrays.asList(false, true), recorder.finished);
        assertEquals(20, SugarRecord.count(SearchText.class));
    }

    @Test
    public void offlineOrAFailedConnectivityCheckFailsTheRequestAndTellsTheListenerOnce() {
        List<String> told = new ArrayList<>();
        HttpInterceptor.context = app;
        // With the listener null, the offline case can only surface as the thrown exception.
        HttpInterceptor.apiCallErrorListner = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the request fails with ResourceAccessException.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertThrows(ResourceAccessException.class, () -> server.getSearchText());

        shadowOf(cm).setActiveNetworkInfo(online);
        HttpInterceptor.apiCallErrorListner = () -> told.add("offline");
        // The old port is put back in finally, so later requests in the same JVM do not go to port
        // 1.
        String proxyPort = System.getProperty("http.proxyPort");
        // nothing answers the public IP lookup on port 1
        System.setProperty("http.proxyPort", "1");
        try {
            assertThrows(ResourceAccessException.class, () -> server.getSearchText());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        // Only the failed connectivity check reaches the listener, and only once.
        assertEquals(Collections.singletonList("offline"), told);
    }

    /**
     * Each callback appends a fixed token; the data callback also adds the song count, as in data
     * 6.
     */
    private static class Recorder implements ApiCallListner {
        final List<String> events = new ArrayList<>();

        @Override
        public void onLoadStart() {
            events.add("start");
        }

        @Override
        public void onError(String str) {
            events.add("error");
        }

        @Override
        public void onErrorNoIntenet() {
            events.add("offline");
        }

        @Override
        public void onLoadFinishWithData(List<Song> songs) {
            events.add("data " + songs.size());
        }

        @Override
        public void onLoadFinishWithoutData() {
            events.add("none");
        }

        @Override
        public void onLoadFinishWithRawData(List<Response.Song> songs) {
            events.add("raw");
        }
    }

    /**
     * Logs only the flag passed to onLoadFinish; each error adds null, and onLoadStart adds
     * nothing.
     */
    private static class RecorderV1 implements ApiCallListnerV1 {
        final List<Boolean> finished = new ArrayList<>();

        @Override
        public void onLoadStart() {
        }

        @Override
        public void onError(String str) {
            finished.add(null);
        }

        @Override
        public void onErrorNoIntenet() {
            finished.add(null);
        }

        @Override
        public void onLoadFinish(boolean isLoadFinishWithData) {
            finished.add(isLoadFinishWithData);
        }
    }
}
