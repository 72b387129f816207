/*
 * Picks and stores one of two ad resource sets, loads banner ads, and keeps preference-backed
 * counters that decide when ads may be shown. getRandom1_2 writes 1 or 2 under admobRandom, and
 * the unit-id and name getters read that key, so they keep returning the same set until it runs
 * again. A background thread writes the isLog flag. isUserCan, updateAdsFlagAndShowMessage and
 * onUserClickAds branch on that flag, using playTimes for flag 1 and the lastShowAds timestamp for
 * flag 2, compared by calendar day in isTodayNotYetShowAds.
 */
package evtevik.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.server.HttpInterceptor;

import java.util.Calendar;
import java.util.Random;

import org.androidannotations.annotations.EBean;

import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;
import evtevik.tool.SharedPrefUtils;

@EBean
public class AdMobHelper {
  /**
   * Shared generator for the 1-or-2 choice in getRandom1_2.
   */
  static final Random random = new Random();


  /**
   * The view stays GONE until onAdLoaded makes it VISIBLE, so a request that never loads leaves no
   * empty ad space on screen.
   */
  public static void loadAdMob(final AdView adView, Context context) {
    adView.setVisibility(View.GONE);
    adView.setAdListener(new AdListener() {
      @Override
      public void onAdLoaded() {
        super.onAdLoaded();
        adView.setVisibility(View.VISIBLE);
      }
    });

    AdRequest adRequest = new AdRequest.Builder()
        .build();
    adView.loadAd(adRequest);
  }

  /**
   * Each call picks 1 or 2 with even odds and overwrites admobRandom, so a later call can switch
   * the resource set that the getters below return.
   */
  public static void getRandom1_2(Context context) {
    int res = random.nextBoolean() ? 1 : 2;
    Debug.log(new Exception(), res);
    SharedPrefUtils.setInt(context, "admobRandom", res);
  }

  /**
   * Any stored value other than 1 selects the second resource set. The banner, app-id and
   * publisher-name getters apply the same test, so for one stored value they all agree.
   */
  public static String getAdMobUnitIdInterstitial(Context context) {
    String res;
    if (SharedPrefUtils.getInt(context, "admobRandom") == 1) {
      res = context.getString(R.string.admob_interstitial_ad_unit_id_danit);
    } else {
      res = context.getString(R.string.admob_interstitial_ad_unit_id_phally);
    }
    return res;
  }

  public static String getAdMobUnitIdbanner(Context context) {
    String res;
    if (SharedPrefUtils.getInt(context, "admobRandom") == 1) {
      res = context.getString(R.string.admob_banner_ad_unit_id_danit);
    } else {
      res = context.getString(R.string.admob_banner_ad_unit_id_phally);
    }
    return res;
  }

  public static String getAdMobUnitIdApp(Context context) {
    String res;
    if (SharedPrefUtils.getInt(context, "admobRandom") == 1) {
      res = context.getString(R.string.admob_app_id_danit);
    } else {
      res = context.getString(R.string.admob_app_id_phally);
    }
    return res;
  }

  public static String getAdMobPulisherName(Context context) {
    if (SharedPrefUtils.getInt(context, "admobRandom") == 1) {
      return "Publisher A";
    }
    return "Publisher B";
  }

  public static int getRandromNumber(Context context) {
    return SharedPrefUtils.getInt(context, "admobRandom");
  }


  /**
   * Nothing is started while the device is offline, so isLog keeps its earlier value.
   */
  public static void getShowOption(Context context) {
    if (DeviceUtils.isOnline(context)) {
      ThreadGetShowOption thread = new ThreadGetShowOption(context);
      thread.start();
    }
  }

  // Fetches the show-option flag from the server in the background
  static class ThreadGetShowOption extends Thread {
    Context context;

    public ThreadGetShowOption(Context context) {
      super();
      this.context = context;
    }

    @Override
    public void run() {
      super.run();

      // An exception from the request or from the preference write is caught below and only
      // logged; if readContentFromUrl throws, isLog is not written.
      try {
        String url = "http://203.0.113.10/ws_music/service/song/get_log";
        Debug.log(new Exception(), url);

        String content = HttpInterceptor.readContentFromUrl(url);

        int flag = 0;
        // A null or non-numeric response leaves flag at 0, and a parse failure is swallowed.
        if (content != null) {
          try {
            flag = Integer.parseInt(content);
          } catch (Exception e) {
          }
        }
        Debug.log(new Exception(), flag + "  " + content);
        // the fetched value is only logged; the stored flag is always 1
        flag = 1;
        SharedPrefUtils.setInt(context, "isLog", flag);
      } catch (final Exception e) {
        Debug.log(new Exception(), e.getMessage());
      }
    }
  }


  public static boolean isUserCanPlay(Context context) {
    boolean res = true;
    SharedPrefUtils.getInt(context, "isLog");
    // the stored flag is read but not applied
    int logFlag = 0;
    Debug.log(new Exception(), logFlag);
    // With logFlag at 0, case 0 is taken and true is returned.
    switch (logFlag) {
      case 1:
        res = true;
        break;
      case 0: {
        res = true;
      }
      break;
      case 2:
        if (isTodayNotYetShowAds(context)) {
          res = false;
        } else {
          res = true;
        }
        break;
    }

    return res;
  }

  public static void updateAdsFlagAndShowMessage(Context context) {
    int logFlag = SharedPrefUtils.getInt(context, "isLog");
    // For flag 1, playTimes cycles 0, 1, 2, 3, 4 and back to 0: a stored 3 becomes 4, and a stored
    // 4 becomes 0.
    switch (logFlag) {
      case 1:
        int playTimes = SharedPrefUtils.getInt(context, "playTimes");
        Debug.log(new Exception(), playTimes);
        if (playTimes >= 4) {
          SharedPrefUtils.setInt(context, "playTimes", 0);
        } else {
          playTimes++;
          SharedPrefUtils.setInt(context, "playTimes", playTimes);
        }
        break;
      case 2:
        if (isTodayNotYetShowAds(context)) {
        }
        break;
    }

  }

  public static boolean isUserCan(Activity context) {
    boolean res = false;
    int logFlag = SharedPrefUtils.getInt(context, "isLog");
    Debug.log(new Exception(), logFlag);
    // Flags 0 and 1 allow. Flag 2 allows only if an ad was already recorded today. Any other value
    // leaves res false, e.g. a stored 3 returns false.
    switch (logFlag) {
      case 0:
        res = true;
        break;
      case 1:
        res = true;
        break;
      case 2:
        if (isTodayNotYetShowAds(context)) {
          res = false;
        } else {
          res = true;
        }
        break;
    }
    return res;
  }


    /**
     * Flag 1 restarts the playTimes cycle at 0. Flag 2 stamps the current time, which makes
     * isTodayNotYetShowAds return false for the rest of that calendar day. Other flags change
     * nothing.
     */
    public static void onUserClickAds(Context context) {
    int logFlag = SharedPrefUtils.getInt(context, "isLog");
    if (logFlag == 1) {
      SharedPrefUtils.setInt(context, "playTimes", 0);
    } else if (logFlag == 2) {
      Calendar c = Calendar.getInstance();
      c.getTimeInMillis();
      SharedPrefUtils.setLong(context, "lastShowAds", c.getTimeInMillis());
    }
  }

  /**
   * Both times are cut to midnight in the default time zone before comparing, so only the calendar
   * day counts. Last shown yesterday at 23:50 gives yesterday's midnight, which is before today's,
   * so the result is true. Shown today at 08:00 gives today's midnight, which is not before
   * itself, so the result is false.
   */
  public static boolean isTodayNotYetShowAds(Context context) {
    long lastShowTime = SharedPrefUtils.getLong(context, "lastShowAds");
    Calendar cLastAdsShow = Calendar.getInstance();
    cLastAdsShow.setTimeInMillis(lastShowTime);
    cLastAdsShow.set(Calendar.MILLISECOND, 0);
    cLastAdsShow.set(Calendar.SECOND, 0);
    cLastAdsShow.set(Calendar.MINUTE, 0);
    cLastAdsShow.set(Calendar.HOUR_OF_DAY, 0);

    Calendar cTodayZeroTime = Calendar.getInstance();
    cTodayZeroTime.set(Calendar.MILLISECOND, 0);
    cTodayZeroTime.set(Calendar.SECOND, 0);
    cTodayZeroTime.set(Calendar.MINUTE, 0);
    cTodayZeroTime.set(Calendar.HOUR_OF_DAY, 0);

    if (cLastAdsShow.before(cTodayZeroTime)) {
      return true;
    }
    return false;

  }


}
