/*
 * Runs the app's main screen: a song list hosted by MainSwapFragment, a sliding player panel that
 * grows from a small bar into a full-screen player, a search box, a volume panel, interstitial ads
 * and a short snow effect in late December. init() builds the PlayerHelper around the player views
 * and then wires the scroll listener, panel, search box and ads. If nothing is playing, callApi()
 * fetches the first page of songs on a background thread, replaces the Song table and broadcasts
 * ACTION_DB_UPDATE. The splash-close broadcast and callApi share isLoading and isHideSplascreen to
 * decide which of them reveals the list. Receivers and player callbacks are registered in onResume
 * and removed in onPause, and onDestroy deletes downloaded files that are not in the love list.
 */
package com.evtevik.khmersong;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.licrafter.snowlayout.library.SnowLayout;
import com.orm.SugarRecord;
import com.quinny898.library.persistentsearch.SearchResult;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.evtevik.khmersong.app.HidingScrollListener;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.app.SearchBox;
import com.evtevik.khmersong.db.SearchText;
import com.evtevik.khmersong.db.Singer;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.downloader.DownloadService;
import com.evtevik.khmersong.player.AudioService;
import com.evtevik.khmersong.player.PlayerHelper;
import com.evtevik.khmersong.playing.PlayingFragment;
import com.evtevik.khmersong.popular.LikedFragment;
import com.evtevik.khmersong.server.ApiCallErrorListner;
import com.evtevik.khmersong.server.HttpInterceptor;
import com.evtevik.khmersong.server.Response;
import com.evtevik.khmersong.server.Server;
import com.evtevik.khmersong.server.SeverHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.androidannotations.annotations.AfterExtras;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.util.LinkedMultiValueMap;

import evtevik.admob.AdMobHelper;
import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;
import evtevik.tool.Dialog;
import evtevik.tool.SharedPrefUtils;
import evtevik.tool.Tools;
import evtevik.tool.Utils;
import evtevik.widget.PlayPauseView;

@EActivity(R.layout.activity_main)
public class MainActivity extends AppCompatActivity implements ApiCallErrorListner, MenuFragment.DrawerListener {

    /**
     * Sent as a global broadcast after callApi rewrites the Song table, and also from
     * onNoInternet, where the table is left unchanged.
     */
    public static final String ACTION_DB_UPDATE = "com.evtevik.kods.DBUPDATE";
    public static final String ACTION_SPLASHSCREEN_CLOSE = "com.evtevik.action.SPLASHSCREEN_CLOSE";
    /**
     * The two ACB actions are passed to mainSwapFrg.notify whenever the scroll listener reports
     * that the toolbar was shown or hidden.
     */
    public static final String ACTION_ACB_SHOW = "com.evtevik.action.ACB_SHOW";
    public static final String ACTION_ACB_HIDE = "com.evtevik.action.ACB_HIDE";
    @ViewById
    protected PlayPauseView btnPlayPause;
    @ViewById
    protected View btnNext;
    @ViewById
    protected View btnPrevious;
    @ViewById
    protected SeekBar sb;
    @ViewById
    protected TextView tvDuration;
    @ViewById
    protected TextView tvTimePlaying;
    @ViewById
    protected ImageView btnRepeat;
    @ViewById
    protected ImageView btnShuffle;
    @ViewById
    protected ImageView img;
    @ViewById
    protected View layListSong;
    @ViewById
    protected View laySongPlaying;
    @ViewById
    protected View layVolume;
    @ViewById
    protected View laySeekbar;
    @ViewById
    protected TextView tvSingerSmall;
    @ViewById
    protected TextView tvTitleSmall;
    @ViewById
    protected TextView toolbarTitle;
    @ViewById
    protected TextView tvSingerBig;
    @ViewById
    protected TextView tvTitleBig;
    @ViewById
    protected SlidingUpPanelLayout sup;
    /**
     * Not injected by view id; it is supplied through setLayPlayerSmall and read both by
     * initPlayer and by the panel-slide listener, which resizes it.
     */
    protected View layPlayerSmall;
    @ViewById
    protected View layPlayer;
    @ViewById
    protected View layPlayerAction;
    @ViewById
    protected View layPlayingName;
    @App
    protected MyApp app;
    @FragmentById
    protected MainSwapFragment mainSwapFrg;
    @ViewById
    protected Toolbar toolbar;
    @ViewById
    View imgFlash;
    @ViewById
    View btnFlash;
    @ViewById
    protected SearchBox searchBox;
    @ViewById
    protected View searchBoxLay;
    @ViewById
    protected View toolbarLay;
    @RestService
    Server server;
    @Bean
    protected SeverHelper severHelper;
    @ViewById
    SnowLayout snowLayout;
    protected HidingScrollListener myScrollListener;
    @ViewById
    protected SeekBar sbVolume;

    @ViewById
    protected View rootView;
    @ViewById
    protected ImageView btnLove;
    /**
     * Cached Y position for the player once it reaches full width; -1 means it has not been
     * computed yet, and it is reset to -1 whenever the width drops below the screen width.
     */
    private int lasty = -1;
    private int mPlayLaySmallHeight;
    private int mPlayLaySmallWidth;
    private int mScreenHeight;
    /**
     * True while the panel is expanded or anchored; onBackPressed uses it to collapse the panel
     * before falling through to the fragment.
     */
    private boolean isPlayShowFullScreen = false;
    /**
     * Set from the "fromNotification" extra in afterExtras.
     */
    protected boolean noSplashscreen = false;
    int mCurrentSelectedPosition = -1;
    private int mToolbarHeight;
    private PlayerHelper mPlayerHelper;
    private int mScreenWidth;
    private int mPlayLayBigHeight;
    /**
     * Mirrors whether the toolbar is on screen; written by the scroll listener and by
     * showActionBar.
     */
    private boolean isAcbShowing = true;

    public void setLayPlayerSmall(View layPlayerSmall) {
        this.layPlayerSmall = layPlayerSmall;
    }

    public boolean isAcbShowing() {
        return isAcbShowing;
    }

    public HidingScrollListener getMyScrollListener() {
        return myScrollListener;
    }

    public boolean isNoSplashscreen() {
        return noSplashscreen;
    }

    /**
     * Volatile because the background callApi thread reads it after the main thread sets it at the
     * end of the splash fade.
     */
    volatile boolean isHideSplascreen = false;
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.log(new Exception(), intent.getAction());
            // The splash-close broadcast fades the panel in, then slides the toolbar down. The
            // list is shown here only if loading has already finished. Otherwise callApi shows it
            // when it finishes. Each side sets its own flag before reading the other's, so at
            // least one of them shows it.
            if (intent.getAction().equalsIgnoreCase(ACTION_SPLASHSCREEN_CLOSE)) {
                // The panel starts hidden by initSup's fade_out_0 animation, so this fade-in is
                // what first reveals it.
                Animation a1 = AnimationUtils.loadAnimation(MainActivity.this, R.anim.fade_in);
                a1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        Animation a = AnimationUtils.loadAnimation(MainActivity.this, R.anim.in_from_top);
                        toolbarLay.startAnimation(a);
                        isHideSplascreen = true;
                        if (!isLoading) {
                            mainSwapFrg.showWithAnim();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                sup.startAnimation(a1);
                // If the song request is still running, a progress dialog covers the wait; callApi
                // dismisses it when it finishes.
                if (isLoading) {
                    showDialogLoading();
                }

            }
        }
    };


    @AfterExtras
    protected void afterExtras() {
        Debug.log(new Exception());
        // Extras are null when the activity is launched with no extras, so the flag then stays
        // false.
        if (getIntent().getExtras() != null) {
            this.noSplashscreen = getIntent().getExtras().getBoolean("fromNotification", false);
        }
    }

    @UiThread
    public void showAds() {
        // Does nothing if no interstitial has finished loading yet; unlike showInterstitialAd it
        // ignores the count and click limits.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * nextInt(5) gives 0 to 4, so the result is between 5 and 9 inclusive.
     */
    protected int random() {
        Random r = new Random();
        return r.nextInt(5) + 5;
    }

    public void showAdsRandomTime() {
        // new Handler() binds to the calling thread's looper, so this must be called from a thread
        // that has one, normally the main thread; showAds runs 6000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showAds();
            }
        }, 6000);
    }

    /**
     * Set to true only by callApi while online and cleared when it finishes, whether it succeeds
     * or fails.
     */
    public volatile boolean isLoading = false;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Debug.log(new Exception(), intent.getAction());
        // An OPEN_LOVE_SONG action always opens the love list. Otherwise, for a notification
        // launch, the love list is opened or closed to match whether the playing playlist is the
        // liked one; if playback is paused or stopped nothing changes.
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("OPEN_LOVE_SONG")) {
            mainSwapFrg.showLove();
        } else {
            Debug.log(new Exception(), intent);

            // hasExtra is checked first so that getExtras is not read from an intent without
            // extras.
            if (intent != null && intent.hasExtra("fromNotification") && intent.getExtras().getBoolean("fromNotification")) {
                if (mPlayerHelper.getMediaState() == EMPlaylistService.MediaState.PLAYING && mPlayerHelper.getPlaylistManager().getPlayListId() != LikedFragment.PLAYLIST_ID) {
                    mainSwapFrg.closeLove();
                } else if (mPlayerHelper.getMediaState() == EMPlaylistService.MediaState.PLAYING && mPlayerHelper.getPlaylistManager().getPlayListId() == LikedFragment.PLAYLIST_ID) {
                    mainSwapFrg.showLove();
                }
            }
        }

    }

    private BroadcastReceiver flashClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A click on the flash button closes any open search overlay and stops the hint shake.
            if (intent.getAction().equalsIgnoreCase("ON_CLICK_FLASH")) {
                hideSearchBox();
                removeShakeImgFlash();
            }

        }
    };

    /**
     * Runs only from December 23 to 30, since the test is day > 22 and day < 31. s1 and s2 are
     * listed twice, giving six drawables. Any exception cancels the effect without affecting the
     * rest of init.
     */
    void initSnow() {
        try {
            Calendar c = Calendar.getInstance();
            if (c.get(Calendar.MONTH) == Calendar.DECEMBER) {
                int day = c.get(Calendar.DAY_OF_MONTH);
                if (day > 22 && day < 31) {
                    Drawable[] mDrawables = {
                            ContextCompat.getDrawable(this, R.drawable.s1),
                            ContextCompat.getDrawable(this, R.drawable.s2),
                            ContextCompat.getDrawable(this, R.drawable.s3),
                            ContextCompat.getDrawable(this, R.drawable.s4),
                            ContextCompat.getDrawable(this, R.drawable.s1),
                            ContextCompat.getDrawable(this, R.drawable.s2)
                    };

                    snowLayout.setDrawables(mDrawables);
                    showSnow();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs 1500 ms after initSnow and repeats the date check before starting; removeSnow stops it
     * 5000 ms later, so the snow shows for about five seconds.
     */
    @UiThread(delay = 1500)
    void showSnow() {
        try {
            Calendar c = Calendar.getInstance();
            if (c.get(Calendar.MONTH) == Calendar.DECEMBER) {
                int day = c.get(Calendar.DAY_OF_MONTH);
                if (day > 22 && day < 31) {
                    snowLayout.start();
                    removeSnow();
                }
            }
        } catch (Exception ignored) {
        }

    }

    @UiThread(delay = 5000)
    void removeSnow() {
        try {
            snowLayout.stop();
        } catch (Exception ignored) {
        }
    }

    @AfterViews
    protected void init() {
        AdMobHelper.getShowOption(app);
        SharedPrefUtils.setBoolean(app, "isFirstStart", true);
        if (getIntent() != null && getIntent().getExtras() != null) {
            isCallFromDownloadCompleted = getIntent().getExtras().getBoolean("downloadCompleted");
        }
        // A download pass is started on every launch of this screen.
        DownloadService.downloadSong(MainActivity.this);
        AdMobHelper.getRandom1_2(this);
        AdMobHelper.getAdMobPulisherName(this);
        app.analyticTrackScreenName("AdMob", "adMobPulisher", "AdMobCount");
        initPlayer();
        mToolbarHeight = Utils.getToolbarHeight(this);
        // The small player bar is as tall as the toolbar, and the panel-slide listener scales from
        // this height.
        mPlayLaySmallHeight = mToolbarHeight;

        mPlayLaySmallWidth = getResources().getDimensionPixelOffset(R.dimen.playerSmallWidth);
        mScreenWidth = Utils.getScrenWidth(this);
        // Integer division truncates first: with a 1080 px screen, a 200 px small width and a 168
        // px height, 1080 / 200 = 5, giving 5 × 168 = 840 rather than 907.
        mPlayLayBigHeight = (mScreenWidth / mPlayLaySmallWidth) * mPlayLaySmallHeight;
        myScrollListener = new HidingScrollListener(this) {
            @Override
            public void onMoved(int distance) {
                // The toolbar and the search box move by the same offset, so the search box stays
                // attached to the toolbar while the list scrolls.
                toolbarLay.setTranslationY(-distance);
                searchBox.setTranslationY(-distance);
            }

            @Override
            public void onShow() {

                toolbarLay.animate().translationY(0)
                        .setInterpolator(new DecelerateInterpolator(2)).start();
                searchBox.animate().translationY(0)
                        .setInterpolator(new DecelerateInterpolator(2)).start();

            }

            @Override
            public void onHide() {

                // An open volume panel is closed before the toolbar slides up by its own height.
                if (isLayVolumeShowing) {
                    hideLayVolume();
                }
                toolbarLay.animate().translationY(-mToolbarHeight)
                        .setInterpolator(new AccelerateInterpolator(2)).start();
                searchBox.animate().translationY(-mToolbarHeight)
                        .setInterpolator(new AccelerateInterpolator(2)).start();

            }

            @Override
            public void onToolbarChange(boolean isShow) {
                // The flag is updated before the fragment is notified, so isAcbShowing() already
                // gives the new state when the fragment handles the action.
                isAcbShowing = isShow;
                if (isShow) {
                    mainSwapFrg.notify(ACTION_ACB_SHOW);
                } else {
                    mainSwapFrg.notify(ACTION_ACB_HIDE);
                }
            }

        };

        // Stopped or paused: the current song and shuffle are cleared and the list is reloaded
        // from the server. Playing: the current list is kept and shuffle is turned off unless the
        // liked playlist is playing. Other states do neither, and no reload happens.
        if (mPlayerHelper.getMediaState() == EMPlaylistService.MediaState.STOPPED || mPlayerHelper.getMediaState() == EMPlaylistService.MediaState.PAUSED) {
            app.setSongPlaying(null);
            app.setIsShuffle(false);
            callApi();
        } else if (mPlayerHelper.getMediaState() == EMPlaylistService.MediaState.PLAYING) {
            if (mPlayerHelper.getPlaylistManager().getPlayListId() != LikedFragment.PLAYLIST_ID) {
                app.setIsShuffle(false);
            }
        }
        setTitle(getString(R.string.popular));
        setSupportActionBar(toolbar);
        // Keeps the toolbar hidden until the splash-close broadcast slides it in from the top.
        Animation a = AnimationUtils.loadAnimation(this, R.anim.fade_out_0);
        toolbarLay.startAnimation(a);
        initSup();

        mainSwapFrg.afterViews(null);

        // hideLayVolume sets the panel to GONE only when its animation ends, so it starts closed.
        hideLayVolume();
        initSearchBox();
        // initInterstitialAd must come first because requestNewInterstitial loads into
        // mInterstitialAd.
        initInterstitialAd();
        requestNewInterstitial();
        // Restarts the ad counter on each launch, so the first eligible call to canShowAd returns
        // true.
        resetAdCount();
        initSnow();
    }

    /**
     * Replaced by a new instance each time an ad opens, so a fresh ad starts loading while the
     * current one is on screen.
     */
    InterstitialAd mInterstitialAd;

    private void initInterstitialAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(AdMobHelper.getAdMobUnitIdInterstitial(this));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
    }

    private void requestNewInterstitial() {
        // The device id for ads is only logged; the request itself lists the emulator plus a fixed
        // set of hashed test-device ids.
        String key = Tools.getDeviceIDForAds(this);
        Debug.log(new Exception(), key);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("32E1A7D880B9DA0CEF52FED2FCB5C654")
                .addTestDevice("8B2CD2BD8C68CFA3BF400E23564C7A8C")
                .addTestDevice("A5487355536A16050FF94794C0E149A9")
                .addTestDevice("32DA87C03EC0E47C908DE71FDAC3CCAD")
                .addTestDevice("4870CFBBF6B42F11C01AD9EDF4A10567")
                .addTestDevice("B9C3F2FE5941F604B6D9C5745A970ABB")
                .addTestDevice("5FFD0F40CA432590CE3CB74E61551A5E")
                .addTestDevice("")
                .build();

        mInterstitialAd.loadAd(adRequest);

        // After an ad opens, a new instance is created and loaded for the next show. When the user
        // leaves the app from an ad, the time is stored under lastClickInterstitialAd, which
        // canShowAd uses for its 12-hour block.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                initInterstitialAd();
                requestNewInterstitial();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                SharedPrefUtils.setLong(MainActivity.this, "lastClickInterstitialAd", System.currentTimeMillis());
            }
        });
    }

    /**
     * Runs on the main thread 2000 ms after the call. canShowAd changes the stored counter, and
     * because && short-circuits, the counter only moves when an ad is already loaded.
     */
    @UiThread(delay = 2000)
    public void showInterstitialAd() {
        Debug.log(new Exception(), mInterstitialAd.isLoaded());
        if (mInterstitialAd.isLoaded() && canShowAd()) {
            mInterstitialAd.show();
        }
    }

    private void resetAdCount() {
        SharedPrefUtils.setInt(this, "adCount", 0);
    }

    private void increaseAdCount() {
        int i = SharedPrefUtils.getInt(this, "adCount");
        i++;
        SharedPrefUtils.setInt(this, "adCount", i);
    }

    // Allows one ad in every five calls, and none within 12 hours after an ad was clicked
    private boolean canShowAd() {
        // Worked trace: count 0 after reset → set to 1, true; the next four calls see 1 to 4 and
        // move it to 5, false; the call after that sees 5 → reset to 1, true. The 12-hour window
        // is 43,200,000 ms; inside it the counter is not touched.
        long lastClickInterstitialAd = SharedPrefUtils.getLong(this, "lastClickInterstitialAd");
        long now = System.currentTimeMillis();
        long passTime = now - lastClickInterstitialAd;
        Debug.log(new Exception(), passTime > (12 * 60 * 60 * 1000));
        if (passTime > (12 * 60 * 60 * 1000)) {
            int i = SharedPrefUtils.getInt(this, "adCount");
            Debug.log(new Exception(), i);
            if (i >= 5 || i == 0) {
                resetAdCount();
                increaseAdCount();
                return true;
            } else {
                increaseAdCount();
            }
        }
        return false;
    }

    /**
     * Only runs while online; it builds a new SeverHelper instead of the injected severHelper and
     * passes the app's server with a null third argument.
     */
    protected void callApiGetSearchText(Context context) {
        if (DeviceUtils.isOnline(context)) {
            SeverHelper helper = new SeverHelper();
            helper.callApiGetSearchText(context, app.getServer(), null);
        }
    }

    /**
     * Writes into the custom toolbarTitle view rather than the activity's own title.
     */
    public void setTitle(String title) {
        toolbarTitle.setText(title);
    }

    /**
     * The flag clears at once, but the view becomes GONE only when the slide-out ends, and the
     * animation runs even if the panel is already hidden.
     */
    public void hideLayVolume() {
        Animation a1 = AnimationUtils.loadAnimation(this, R.anim.out_to_bottom_fast);
        a1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layVolume.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layVolume.startAnimation(a1);
        isLayVolumeShowing = false;
    }

    /**
     * Hides the panel immediately, without an animation.
     */
    public void hideLayVolume0() {
        layVolume.setVisibility(View.GONE);
        isLayVolumeShowing = false;
    }

    public void showLayVolume() {
        // The seek bar is reset to the music stream's maximum and current volume each time, so it
        // reflects changes made with the hardware keys while it was closed.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sbVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        sbVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        Animation a1 = AnimationUtils.loadAnimation(this, R.anim.in_from_bottom_fast);
        a1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is made visible at animation start; otherwise the slide-in would run on
                // a GONE view.
                layVolume.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        layVolume.startAnimation(a1);
        isLayVolumeShowing = true;
    }

    boolean isLayVolumeShowing = false;
    /**
     * Read only by hideLayVolumeIn1000.
     */
    boolean isAutoHideLayVolume = true;

    protected void initSup() {
        // Hides the whole panel until the splash-close fade-in, and the full-screen layers start
        // fully transparent, since their alpha comes from the slide offset below.
        Animation a1 = AnimationUtils.loadAnimation(this, R.anim.fade_out_0);
        sup.startAnimation(a1);
        layListSong.setAlpha(0);
        laySongPlaying.setAlpha(0);
        laySeekbar.setAlpha(0);

        sup.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                // v is the slide offset from 0 (collapsed) to 1 (expanded). The small labels fade
                // out by v ≈ 0.067, the list starts to appear at v = 0.32 and the playing info at
                // 0.35, and the seek bar only from v = 0.9, reaching 0.8 alpha when fully open.
                tvTitleSmall.setAlpha(1 - v * 15);
                tvSingerSmall.setAlpha(1 - v * 15);
                imgFlash.setAlpha(1 - v * 15);

                layListSong.setAlpha(2 * (v - .32f));
                laySongPlaying.setAlpha(2 * (v - .35f));
                laySeekbar.setAlpha(8 * (v - .9f));

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layPlayerSmall.getLayoutParams();
                // The width grows much faster than the slide and is capped at the screen width:
                // with a 1080 px screen and a 200 px small width, v = 0.2 gives 529 + 200 = 729,
                // and the cap is reached near v = 0.333. The height keeps the small bar's aspect
                // ratio.
                int w = (int) (2.45 * v * mScreenWidth) + mPlayLaySmallWidth;
                if (w > mScreenWidth) w = mScreenWidth;
                params.width = w;
                int h = mPlayLaySmallHeight * w / mPlayLaySmallWidth;
                params.height = h;
                int top = 0;
                // Once the player reaches full width, its top margin cancels the panel's movement,
                // so it stays at the cached Y (root height minus toolbar and player height). The
                // playing info's bottom margin is set once to leave room for it.
                if (w == mScreenWidth) {
                    if (lasty == -1) {
                        if (mScreenHeight == 0) {
                            // The root height is read on the first full-width slide and cached
                            // after it is nonzero.
                            mScreenHeight = rootView.getHeight();
                        }

                        lasty = mScreenHeight - (mToolbarHeight + h);

                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) laySongPlaying.getLayoutParams();
                        p.bottomMargin = mToolbarHeight + h;
                        laySongPlaying.setLayoutParams(p);
                    }
                    top = lasty - view.getTop();
                } else {
                    lasty = -1;
                    // Below full width the next and previous buttons grow with the slide: with a
                    // 168 px toolbar, v = 0.3 gives 168 + (int)(100.8) = 268 px squares.
                    int s = mToolbarHeight + (int) (mToolbarHeight * v * 2);
                    btnNext.setLayoutParams(new LinearLayout.LayoutParams(s, s));
                    btnPrevious.setLayoutParams(new LinearLayout.LayoutParams(s, s));
                }
                params.topMargin = top;

                layPlayerSmall.setLayoutParams(params);

            }

            @Override
            public void onPanelCollapsed(View view) {
                // Collapsed re-enables the small title and name tap targets; hidden (below) turns
                // them off, since no bar is shown.
                isPlayShowFullScreen = false;
                hideLayVolume();
                tvTitleSmall.setClickable(true);
                layPlayingName.setClickable(true);
                btnFlash.setClickable(!isPlayShowFullScreen);
            }

            @Override
            public void onPanelExpanded(View view) {
                isPlayShowFullScreen = true;
                tvTitleSmall.setClickable(false);
                layPlayingName.setClickable(false);
                btnFlash.setClickable(!isPlayShowFullScreen);
            }

            @Override
            public void onPanelAnchored(View view) {
                isPlayShowFullScreen = true;
                tvTitleSmall.setClickable(false);
                layPlayingName.setClickable(false);
                btnFlash.setClickable(!isPlayShowFullScreen);
            }

            @Override
            public void onPanelHidden(View view) {
                isPlayShowFullScreen = false;
                hideLayVolume();
                tvTitleSmall.setClickable(false);
                layPlayingName.setClickable(false);
                btnFlash.setClickable(!isPlayShowFullScreen);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The splash-close broadcast goes through the global receiver and the flash click through
        // the local broadcast manager; both are removed in onPause, so neither is handled while
        // the activity is paused.
        registerReceiver(receiver, new IntentFilter(ACTION_SPLASHSCREEN_CLOSE));

        LocalBroadcastManager.getInstance(app).registerReceiver(flashClickReceiver, new IntentFilter("ON_CLICK_FLASH"));
        mPlayerHelper.registerServiceCallback();

    }

    @Override
    protected void onPause() {
        super.onPause();
        DeviceUtils.hideSoftKeyboard(this);
        unregisterReceiver(receiver);
        mPlayerHelper.unregisterServiceCallback();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(flashClickReceiver);
    }

    @UiThread
    protected void showDialogLoading() {
        Dialog.showProgressDialogLoading(MainActivity.this);
    }

    @UiThread
    protected void dismessDialog() {
        Dialog.dismissProgressDialog();
    }

    @Background
    protected void callApi() {
        if (DeviceUtils.isOnline(this)) {
            isLoading = true;
            HttpInterceptor.apiCallErrorListner = this;
            HttpInterceptor.context = this;
            try {
                LinkedMultiValueMap<String, String> param = new LinkedMultiValueMap<>();
                param.add("Limit", MyApp.songNumberPerLoad + "");
                param.add("Option", "5");
                param.add("Offset", "0");
                Response res = server.getSong(param);
                if (res != null && res.getCode() == 1 && res.getData() != null && res.getData().size() > 0) {
                    Debug.log(new Exception(), res.getData().size());
                    List<Response.Song> songs = res.getData();
                    List<Song> newSongs = new ArrayList<>();
                    // Local ids are numbered in response order starting at 1, separate from the
                    // server song id stored by setSongId.
                    int id = 1;
                    for (Response.Song song : songs) {
                        Song s = new Song();
                        s.setId(id++);
                        s.setTitle(song.getSong_title());
                        s.setSignerName(song.getSinger_name());
                        s.setSingerPhoto(song.getImage_profile());
                        s.setCover(song.getAlbum_cover());
                        s.setCover(song.getAlbum_cover());
                        s.setUrl(song.getSong_url());
                        s.setSongId((int) song.getSong_id());
                        newSongs.add(s);
                    }
                    if (newSongs.size() > 0) {
                        // The whole Song table is cleared and a new playlist id is issued before
                        // the new rows are saved in one transaction, so the old list is not mixed
                        // with the new one.
                        SugarRecord.deleteAll(Song.class);
                        app.renewPlayListId();
                    }
                    SugarRecord.saveInTx(newSongs);

                    Intent i = new Intent(ACTION_DB_UPDATE);
                    sendBroadcast(i);
                }

                loadFinish();
                callApiGetSearchText(this);
            } catch (Exception e) {
                Debug.log(new Exception(), e.getMessage());
            }
            // Reached after success or a caught exception, so isLoading never stays true. The list
            // is shown here only if the splash fade already ended; otherwise the receiver shows
            // it.
            isLoading = false;
            if (isHideSplascreen) {
                mainSwapFrg.showWithAnim();
            }
            dismessDialog();
        } else {
            // Offline: no request is made and isLoading is never set, so the splash receiver
            // reveals the list on its own.
            onNoInternet();
        }
    }

    @Override
    public void onNoInternet() {
        Intent i = new Intent(ACTION_DB_UPDATE);
        sendBroadcast(i);
    }

    @UiThread
    protected void alertNoInternet() {
        Dialog.showToast(app, getString(R.string.please_connect_internet_first));

    }

    @UiThread
    protected void loadFinish() {
    }

    @Override
    public void onDrawerItemSelected(int position) {
    }

    /**
     * Collapses the player and closes the volume panel.
     */
    @Click(R.id.btnClose)
    protected void onClickbtnClose() {
        sup.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        hideLayVolume();
    }

    @Click(R.id.btnListPlaying)
    protected void onClickbtnListPlaying() {

        // Only acts while playing. The list that matches the playing playlist is opened: liked →
        // love, playing → playing, any other → home. Then, 500 ms later, a click on the flash
        // button is simulated; callOnClick needs API 15, so older devices skip that step.
        if (getPlayerHelper().getMediaState() == EMPlaylistService.MediaState.PLAYING) {
            sup.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            hideLayVolume();
            switch (mPlayerHelper.getPlayListID()) {
                case LikedFragment.PLAYLIST_ID:
                    mainSwapFrg.showLove();
                    break;
                case PlayingFragment.PLAYLIST_ID:
                    mainSwapFrg.showPlaying();
                    break;
                default:
                    mainSwapFrg.showHome();
                    break;
            }
            btnFlash.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        btnFlash.callOnClick();
                    }
                }
            }, 500);
        }
    }

    @Click(R.id.layPlayingName)
    protected void onClicklayPlayingName() {
        // Tapping the playing name expands the full player.
        sup.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onBackPressed() {
        if (isLayVolumeShowing) {
            hideLayVolume();
        } else {
            showActionBar();
            if (searchBox.getVisibility() == View.VISIBLE) {
                // On page 1 the search overlay is faded out; on other pages the box is hidden and
                // the fragment leaves search mode.
                if (mainSwapFrg.pager.getCurrentItem() == 1) {
                    hideSearchBox();
                } else {
                    searchBox.setVisibility(View.INVISIBLE);
                    mainSwapFrg.closeSearch();
                }

            } else if (isPlayShowFullScreen) {
                sup.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                if (!mainSwapFrg.onBackPressed()) {
                    super.onBackPressed();
                }
            }
        }
    }

    public void initPlayer() {
        // The player views are injected, except layPlayerSmall, which comes from
        // setLayPlayerSmall.
        mPlayerHelper = new PlayerHelper(
                this
                , sb
                , btnPrevious
                , btnNext
                , btnPlayPause
                , tvDuration
                , tvTimePlaying
                , img
                , layPlayerSmall
                , tvTitleSmall
                , tvTitleBig
                , tvSingerSmall
                , btnFlash
                , tvSingerBig
                , btnShuffle
                , sbVolume
                , btnRepeat
                , btnLove
        );
    }


    public PlayerHelper getPlayerHelper() {
        return mPlayerHelper;
    }

    @Override
    protected void onDestroy() {
        // When nothing is playing, the player notification is cancelled and the playlist reset;
        // while playing they are kept, so playback continues after the activity closes.
        if (mPlayerHelper.getMediaState() == EMPlaylistService.MediaState.STOPPED || mPlayerHelper.getMediaState() == EMPlaylistService.MediaState.PAUSED) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(AudioService.NOTIFICATION_ID);
            mPlayerHelper.unregisterServiceCallback();
            mPlayerHelper.resetPlayList();
        }
        mPlayerHelper.unregisterReceiver();
        // The interceptor's static fields must not keep this destroyed activity.
        if (HttpInterceptor.apiCallErrorListner == this) {
            HttpInterceptor.apiCallErrorListner = null;
        }
        if (HttpInterceptor.context == this) {
            HttpInterceptor.context = null;
        }
        // Runs on a background thread after this method returns.
        deleteDownloadedFileButNotLove();
        DeviceUtils.hideSoftKeyboard(this);
        super.onDestroy();
    }

    /**
     * Set in init from the "downloadCompleted" extra.
     */
    public boolean isCallFromDownloadCompleted;

    @Click(R.id.btnVolume)
    protected void onClickBtnVolume() {
        showLayVolume();
    }


    @Click(R.id.btnArrowDown)
    protected void onClickBtnArrowDown() {
        hideLayVolume();
    }


    @UiThread(delay = 300)
    public void hideLayVolumeIn300() {
        hideLayVolume();
    }

    /**
     * Nothing is hidden when auto-hide is off.
     */
    @UiThread(delay = 1000)
    protected void hideLayVolumeIn1000() {
        if (isAutoHideLayVolume) {
            hideLayVolume();
        }
    }

    /**
     * Loaded on the first shake and reused afterwards.
     */
    Animation animationShake;

    public void shakeImgFlash() {
        int flashCount = SharedPrefUtils.getInt(MainActivity.this, "showFlashAnimationCount");
        Debug.log(new Exception(), flashCount);
        // The hint plays only while showFlashAnimationCount is below 3. This method does not raise
        // the count, and removeShakeImgFlash uses the same limit.
        if (flashCount < 3) {
            if (animationShake == null) {
                animationShake = AnimationUtils.loadAnimation(app, R.anim.shake);
            }
            imgFlash.startAnimation(animationShake);
        }
    }

    public void removeShakeImgFlash() {
        int flashCount = SharedPrefUtils.getInt(MainActivity.this, "showFlashAnimationCount");
        Debug.log(new Exception(), flashCount);
        if (flashCount < 3) {
            imgFlash.clearAnimation();
        }
    }

    @Background
    protected void deleteDownloadedFileButNotLove() {
        long plaingId = 0;
        EMPlaylistManager.PlaylistItem songPlaying = app.getSongPlaying();
        if (songPlaying != null) {
            plaingId = songPlaying.getId();
        }


        String qry = "delete from song_love where unlove=1 and song_id!=" + plaingId;
        SugarRecord.executeQuery(qry);

        File dir = new File(getFilesDir(), "download");
        // A missing download folder is created and nothing is deleted on that run.
        if (!dir.exists()) {
            dir.mkdir();
        } else {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                try {
                    long id = Long.parseLong(children[i]);
                    Debug.log(new Exception(), id + "  " + plaingId);
                    if (id != plaingId) {
                        qry = "select * from song_love where song_id=" + children[i];
                        Debug.log(new Exception(), qry);
                        List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class, qry);
                        if (songLoves == null || songLoves.size() == 0) {
                            File f = new File(dir, children[i]);
                            f.delete();
                        }
                    }
                } catch (NumberFormatException e) {

                }
            }
        }
    }


    protected void initSearchBox() {
        // The box and its overlay start invisible; showSearchBox reveals them.
        searchBoxLay.setVisibility(View.INVISIBLE);
        searchBox.setVisibility(View.INVISIBLE);
        searchBox.setHint(getString(R.string.action_search_song));

        // Past searches are listed newest first (id desc), each with a restore icon. The existing
        // list is cleared only when there is history to replace it.
        List<SearchText> searchTexts = SugarRecord.findWithQuery(SearchText.class, "select * from search_text order by id desc");
        if (searchTexts != null && searchTexts.size() > 0) {
            searchBox.clearSearchable();
            for (SearchText searchText : searchTexts) {
                searchBox.addSearchable(new SearchResult(searchText.getText(), ResourcesCompat.getDrawable(getResources(), R.drawable.ic_restore_black_24dp, null)));
            }
        }
        searchBox.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
            }

            @Override
            public void onSearchClosed() {
            }

            @Override
            public void onSearchTermChanged() {
            }

            @Override
            public void onSearch(String searchTerm) {
                // Off page 0, the overlay is faded and the fragment switches to search results
                // before the term is searched.
                DeviceUtils.hideSoftKeyboard(MainActivity.this);
                if (mainSwapFrg.pager.getCurrentItem() != 0) {
                    hideInactiveView();
                    mainSwapFrg.showSearch();
                }
                mainSwapFrg.searchSong(searchTerm);
            }

            @Override
            public void onSearchCleared() {
                Debug.log(new Exception());

            }

            @Override
            public void onBackClicked() {

                // On page 0 the fragment leaves search mode and the box is hidden; on other pages
                // only the overlay is closed.
                if (mainSwapFrg.pager.getCurrentItem() == 0) {
                    mainSwapFrg.closeSearch();
                    searchBox.setVisibility(View.INVISIBLE);
                } else {

                    hideSearchBox();
                }
            }

            @Override
            public void onKeyboardClosed() {
                // Closing the keyboard dismisses the search overlay only on page 1.
                if (mainSwapFrg.pager.getCurrentItem() == 1) {
                    hideSearchBox();
                }
            }
        });
    }

    public void showSongBySinger(Singer singer) {
        // Off page 0 the playing page is shown first, so the singer's songs open there.
        if (mainSwapFrg.pager.getCurrentItem() != 0) {
            mainSwapFrg.showPlaying();
        }
        mainSwapFrg.showSongBySinger(singer);
    }

    public void showSearchBox() {
        // toggleSearch opens the box, the text is cleared, and the box slides back to 0 in case
        // the scroll listener had moved it up with the toolbar.
        searchBox.toggleSearch();
        searchBox.setSearchString("");
        searchBox.setVisibility(View.VISIBLE);
        searchBoxLay.setVisibility(View.VISIBLE);
        searchBoxLay.setAnimation(AnimationUtils.loadAnimation(app, R.anim.fade_in));
        searchBox.animate().translationY(0)
                .setInterpolator(new DecelerateInterpolator(2)).start();

    }

    public void hideSearchBox() {
        // The box hides at once; the overlay stays visible until its fade-out ends.
        searchBox.setVisibility(View.INVISIBLE);
        Animation anim = AnimationUtils.loadAnimation(app, R.anim.abc_fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                searchBoxLay.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        searchBoxLay.startAnimation(anim);
    }

    protected void hideInactiveView() {
        // Only plays the fade; the overlay's visibility is not changed.
        Animation anim = AnimationUtils.loadAnimation(app, R.anim.abc_fade_out);
        searchBoxLay.startAnimation(anim);
    }

    @Click(R.id.searchBoxLay)
    protected void onClickSearchBoxLay() {
        // Tapping the overlay outside the box closes the search and hides the box.
        searchBox.toggleSearch();
        hideSearchBox();
    }


    public void showActionBar() {
        // The scroll listener's state is synced first so that the next scroll starts from a
        // visible toolbar; the search box is not moved here.
        myScrollListener.setVisible();
        isAcbShowing = true;
        toolbarLay.animate().translationY(0)
                .setInterpolator(new DecelerateInterpolator(2)).start();
    }
}
