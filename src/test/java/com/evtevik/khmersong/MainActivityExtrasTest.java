/*
 * Checks MainActivity_ behaviour outside the song lists: the toolbar that slides away while Home
 * scrolls, the order in which back closes open layers, interstitial requests and the rule that
 * lets an ad show, and how the snow effect stops. Each test starts from Host.setUp and a freshly
 * launched activity. Nothing in the app moves between steps unless Host.idle or the local frames
 * helper runs it. Ad requests are counted from the shadow log, and the private canShowAd is
 * reached by reflection.
 */
package com.evtevik.khmersong;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.licrafter.snowlayout.library.SnowLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evtevik.admob.AdMobHelper;
import evtevik.tool.SharedPrefUtils;
import evtevik.tool.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityExtrasTest {

    private MainActivity_ activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Host.launch(null);
    }

    @Test
    public void toolbarHidesOnScrollDownAndComesBackOnScrollUpShiftingThePage() {
        RecyclerView list = Host.homeList(activity);
        int toolbarHeight = Utils.getToolbarHeight(activity);
        // Before any scroll, the first row sits below the toolbar, at a top offset equal to the
        // toolbar's height.
        assertEquals(toolbarHeight, list.getChildAt(0).getTop());

        // 20 px down is enough to hide the toolbar. The toolbar and the search box both move up by
        // exactly its height, and the first row rises to 0.
        list.smoothScrollBy(0, 20);
        Host.idle(1000);
        assertFalse(activity.isAcbShowing());
        assertEquals(-toolbarHeight, activity.toolbarLay.getTranslationY(), 0);
        assertEquals(-toolbarHeight, activity.searchBox.getTranslationY(), 0);
        assertEquals(0, list.getChildAt(0).getTop());

        // Scrolling back 20 px undoes it all: the toolbar returns to 0 and the row moves down
        // again by the toolbar's height.
        list.smoothScrollBy(0, -20);
        Host.idle(1000);
        assertTrue(activity.isAcbShowing());
        assertEquals(0, activity.toolbarLay.getTranslationY(), 0);
        assertEquals(toolbarHeight, list.getChildAt(0).getTop());
    }

    @Test
    public void backClosesVolumeSearchPlayerAndPagesInOrderBeforeLeaving() {
        // Opens four layers in order: the search box, the love page, the expanded player panel,
        // then the volume control. Back is expected to close them newest first, one per press.
        select(R.id.menuSearch);
        select(R.id.menuLove);
        activity.findViewById(R.id.layPlayingName).performClick();
        frames(1000);
        activity.findViewById(R.id.btnVolume).performClick();
        frames(500);
        assertEquals(PanelState.EXPANDED, activity.sup.getPanelState());

        // The first back closes only the volume layer; the search box opened earlier stays
        // visible.
        back();
        assertEquals(View.GONE, activity.layVolume.getVisibility());
        assertEquals(View.VISIBLE, activity.searchBox.getVisibility());

        back();
        assertEquals(View.INVISIBLE, activity.searchBox.getVisibility());
        assertEquals(View.INVISIBLE, activity.searchBoxLay.getVisibility());
        assertEquals(PanelState.EXPANDED, activity.sup.getPanelState());

        back();
        assertEquals(PanelState.COLLAPSED, activity.sup.getPanelState());
        assertEquals(View.VISIBLE, activity.mainSwapFrg.layLove.getVisibility());

        // Once all four layers are closed, one more back still keeps the activity; only the back
        // after that finishes it.
        back();
        assertEquals(View.GONE, activity.mainSwapFrg.layLove.getVisibility());
        assertFalse(activity.isFinishing());

        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialIsRequestedAtStartAndAgainAfterEachShownAd() {
        InterstitialAd first = activity.mInterstitialAd;
        assertEquals(AdMobHelper.getAdMobUnitIdInterstitial(activity), first.getAdUnitId());
        // At launch exactly one request has been logged.
        assertEquals(1, adRequests());

        // Opening an ad makes the activity build a new InterstitialAd with the same unit id and
        // request it at once, so the logged count goes from 1 to 2.
        first.getAdListener().onAdOpened();
        InterstitialAd next = activity.mInterstitialAd;
        assertNotSame(first, next);
        assertTrue(next.isLoading());
        assertEquals(first.getAdUnitId(), next.getAdUnitId());
        assertEquals(2, adRequests());

        // Leaving the app through the ad stores the click time under lastClickInterstitialAd.
        // canShowAd reads that key for its 12-hour gate.
        next.getAdListener().onAdLeftApplication();
        long click = SharedPrefUtils.getLong(activity, "lastClickInterstitialAd");
        assertTrue(System.currentTimeMillis() - click < 60000);

        // no ad server here: nothing loads, so nothing is shown and the count is not touched
        activity.showInterstitialAd();
        Host.idle(3000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, SharedPrefUtils.getInt(activity, "adCount"));
    }

    @Test
    public void canShowAdAllowsOneInFiveChecksAndNoneWithin12HoursOfAClick() throws Exception {
        // canShowAd is private in MainActivity, so reflection opens it. Each call moves the stored
        // count, which is why the results follow a pattern.
        Method canShowAd = MainActivity.class.getDeclaredMethod("canShowAd");
        canShowAd.setAccessible(true);
        List<Object> checks = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            checks.add(canShowAd.invoke(activity));
        }
        // Of seven checks, the 1st and the 6th pass: one allowed, then four refused, then allowed
        // again.
        assertEquals(Arrays.asList(true, false, false, false, false, true, false), checks);

        long hour = 60 * 60 * 1000;
        // With the count reset to 0 the next check would pass, so the refusal below comes from the
        // click time alone. 11 hours ago refuses and 13 hours ago allows, so the limit lies
        // between them.
        SharedPrefUtils.setInt(activity, "adCount", 0);
        SharedPrefUtils.setLong(activity, "lastClickInterstitialAd", System.currentTimeMillis() - 11 * hour);
        assertEquals(false, canShowAd.invoke(activity));
        SharedPrefUtils.setLong(activity, "lastClickInterstitialAd", System.currentTimeMillis() - 13 * hour);
        assertEquals(true, canShowAd.invoke(activity));
    }

    @Test
    public void snowStopsFiveSecondsAfterRemoveSnow() {
        // whether the app starts it depends on the device date (December 23 to 30), which no test
        // may use; its own run, if any, is over 6.5 s after the start
        Host.idle(7000);
        // Started by hand with one drawable, so the test no longer depends on whether the app
        // started it.
        SnowLayout snow = activity.snowLayout;
        snow.setDrawables(new Drawable[]{ContextCompat.getDrawable(activity, R.drawable.s1)});
        snow.start();

        activity.removeSnow();
        // Traced from removeSnow at 0 ms: still redrawing between 4800 and 4900 ms, and no redraw
        // between 5200 and 5700 ms. The stop therefore falls between 4.9 and 5.2 s.
        Host.idle(4800);
        shadowOf(snow).clearWasInvalidated();
        Host.idle(100);
        assertTrue(shadowOf(snow).wasInvalidated());

        Host.idle(300);
        shadowOf(snow).clearWasInvalidated();
        Host.idle(500);
        assertFalse(shadowOf(snow).wasInvalidated());
    }

    private static int adRequests() {
        int n = 0;
        // Counts the entries under tag Ads whose message starts with Starting ad request.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            if (item.msg.startsWith("Starting ad request")) {
                n++;
            }
        }
        return n;
    }

    private void select(int id) {
        // Goes through the Home fragment's menu handler, taking the item from the activity
        // toolbar's menu, instead of clicking a view.
        activity.mainSwapFrg.popularFragment.onOptionsItemSelected(activity.toolbar.getMenu().findItem(id));
    }

    private void back() {
        // Each back is followed by a second of frames, so the sliding panel has settled before the
        // test checks its state.
        activity.onBackPressed();
        frames(1000);
    }

    /** The sliding panel settles in computeScroll, which Robolectric's frames do not reach. */
    private void frames(long ms) {
        // Steps of 20 ms: frames(1000) makes 50 computeScroll calls, each followed by a 20 ms
        // idle.
        for (long t = 0; t < ms; t += 20) {
            activity.sup.computeScroll();
            Host.idle(20);
        }
    }
}
