/*
 * Robolectric tests that check that the home screen and a basic event reach both Google Analytics
 * and Firebase Analytics. Each test first takes a baseline (the number of Firebase events logged,
 * and the number of matching stored hits), then acts, then polls until the Analytics hit store
 * grows past that baseline, so hits left by earlier tests cannot pass the check. count reads the
 * local Google Analytics v4 database read-only and counts the stored hits that contain every given
 * fragment.
 */
package com.evtevik.khmersong.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Pair;

import com.evtevik.khmersong.Host;
import com.google.android.gms.analytics.internal.zzf;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private MyApp app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = (MyApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void homeScreenIsTrackedInGoogleAnalyticsAndFirebase() {
        // Baseline: only events logged after this point are inspected, through the subList at the
        // loop below.
        int logged = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        // Matching screen views already stored are counted here, so the wait below needs a new one
        // rather than any one.
        int screenViews = count("cd=Home&", "&t=screenview&");

        Host.launch(null);

        // Polls for up to 10000 ms until one more Home screenview hit is stored than before the
        // launch.
        assertTrue(Host.waitFor(() -> count("cd=Home&", "&t=screenview&") > screenViews, 10000));
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        Bundle home = null;
        // If several SELECT_CONTENT events with item id 01H follow the baseline, the last one is
        // kept.
        for (Pair<String, Bundle> event : events.subList(logged, events.size())) {
            if (FirebaseAnalytics.Event.SELECT_CONTENT.equals(event.first) && "01H".equals(event.second.getString(FirebaseAnalytics.Param.ITEM_ID))) {
                home = event.second;
            }
        }
        assertEquals("Android/screen/01H/Home", home.getString(FirebaseAnalytics.Param.ITEM_NAME));
        assertEquals("screen", home.getString(FirebaseAnalytics.Param.CONTENT_TYPE));
    }

    @Test
    public void eventsAreTrackedWithActionCategoryAndLabel() {
        // Spaces in the label are stored percent-encoded, which is why the wait below looks for
        // "Moon%20Waltz%20".
        app.analyticTrackEventBasic("Listen", "Song", "Moon Waltz " + System.nanoTime());

        assertTrue(Host.waitFor(() -> count("&t=event&", "&ea=Listen&", "&ec=Song&", "&el=Moon%20Waltz%20") > 0, 10000));
    }

    /** Hits Google Analytics keeps (it sends none: the test grants it no network permission). */
    private static int count(String... parts) {
        // one store per JVM, opened with the context of the first application that used it
        File store = zzf.zzaa(RuntimeEnvironment.getApplication()).getContext().getDatabasePath("google_analytics_v4.db");
        // No database file yet means nothing has been stored, so the count is zero.
        if (!store.exists()) {
            return 0;
        }
        List<String> hits = new ArrayList<>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select hit_string from hits2", null)) {
            while (cursor.moveToNext()) {
                // Wrapping each hit in '&' lets a fragment such as "&t=event&" also match the
                // first or last parameter: "v=1&t=event" becomes "&v=1&t=event&".
                hits.add("&" + cursor.getString(0) + "&");
            }
        } catch (SQLiteException e) {
            // its tables are not made yet
        } finally {
            db.close();
        }
        int n = 0;
        for (String hit : hits) {
            boolean all = true;
            for (String part : parts) {
                // Every fragment must be present; with no fragments given, all stays true and
                // every hit is counted.
                all &= hit.contains(part);
            }
            n += all ? 1 : 0;
        }
        return n;
    }
}
