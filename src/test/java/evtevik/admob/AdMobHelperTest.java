/*
 * Checks AdMobHelper: a banner that stays hidden until its listener reports a load, unit ids and
 * names chosen by the stored admobRandom value, a show option fetched from the server into isLog,
 * the play counter that wraps every five plays, and the daily ad rule under isLog 2. All of this
 * state lives in shared preferences, which the tests write directly through SharedPrefUtils to
 * pick each branch.
 */
package evtevik.admob;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.evtevik.khmersong.Host;
import com.evtevik.khmersong.R;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evtevik.tool.SharedPrefUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdMobHelperTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bannerStaysHiddenUntilAnAdLoads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView banner = new AdView(activity);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(AdMobHelper.getAdMobUnitIdbanner(activity));

        AdMobHelper.loadAdMob(banner, activity);
        assertEquals(View.GONE, banner.getVisibility());
        // loadAdMob starts a request but keeps the banner hidden; calling the listener's
        // onAdLoaded by hand makes it visible.
        assertTrue(banner.isLoading());

        banner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void unitIdsFollowTheStoredRandom() {
        // getRandom1_2 stores a value that getRandromNumber reads back as 1 or 2.
        AdMobHelper.getRandom1_2(app);
        int random = AdMobHelper.getRandromNumber(app);
        assertTrue(random == 1 || random == 2);

        // The values 1 and 2 each pick their own set of string resources.
        SharedPrefUtils.setInt(app, "admobRandom", 1);
        assertEquals(app.getString(R.string.admob_interstitial_ad_unit_id_danit), AdMobHelper.getAdMobUnitIdInterstitial(app));
        assertEquals(app.getString(R.string.admob_banner_ad_unit_id_danit), AdMobHelper.getAdMobUnitIdbanner(app));
        assertEquals(app.getString(R.string.admob_app_id_danit), AdMobHelper.getAdMobUnitIdApp(app));
        assertEquals("Publisher A", AdMobHelper.getAdMobPulisherName(app));

        SharedPrefUtils.setInt(app, "admobRandom", 2);
        assertEquals(app.getString(R.string.admob_interstitial_ad_unit_id_phally), AdMobHelper.getAdMobUnitIdInterstitial(app));
        assertEquals(app.getString(R.string.admob_banner_ad_unit_id_phally), AdMobHelper.getAdMobUnitIdbanner(app));
        assertEquals(app.getString(R.string.admob_app_id_phally), AdMobHelper.getAdMobUnitIdApp(app));
        assertEquals("Publisher B", AdMobHelper.getAdMobPulisherName(app));
    }

    @Test
    public void showOptionIsFetchedFromTheServerAndCountsPlaysInFives() {
        AdMobHelper.getShowOption(app);
        // The fetch is asynchronous, so the test waits until isLog becomes 1.
        assertTrue(Host.waitFor(() -> SharedPrefUtils.getInt(app, "isLog") == 1, 10000));

        List<Integer> playTimes = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            AdMobHelper.updateAdsFlagAndShowMessage(app);
            playTimes.add(SharedPrefUtils.getInt(app, "playTimes"));
        }
        // The count runs from 1 to 4, wraps to 0 on the fifth call and returns to 1 on the sixth.
        assertEquals(Arrays.asList(1, 2, 3, 4, 0, 1), playTimes);
        assertTrue(AdMobHelper.isUserCanPlay(app));
    }

    @Test
    public void underFlag2TheUserMayOnlyAfterAnAdToday() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Under isLog 2, with no ad shown yet, the user may not play. A lastShowAds two days old
        // still counts as not today, and onUserClickAds marks today, which allows play.
        SharedPrefUtils.setInt(activity, "isLog", 2);
        assertTrue(AdMobHelper.isTodayNotYetShowAds(activity));
        assertFalse(AdMobHelper.isUserCan(activity));

        SharedPrefUtils.setLong(activity, "lastShowAds", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        assertTrue(AdMobHelper.isTodayNotYetShowAds(activity));

        AdMobHelper.onUserClickAds(activity);
        assertFalse(AdMobHelper.isTodayNotYetShowAds(activity));
        assertTrue(AdMobHelper.isUserCan(activity));
    }
}
