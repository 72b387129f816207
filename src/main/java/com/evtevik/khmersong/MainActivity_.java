/*
 * Extends MainActivity to fill in its dependencies, bind layout views and click handlers, and send
 * selected methods to the UI thread (some after fixed delays) or to a background executor.
 * onCreate makes this activity's notifier current while init_ sets the app, helper and server
 * fields and runs the extras hook, all before the parent's onCreate. setContentView then inflates
 * the main layout, which triggers onViewChanged to look up every view and the swap fragment and
 * finally call init(). The nested builder creates intents that launch this class from a context, a
 * framework fragment or a support fragment.
 */
package com.evtevik.khmersong;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.licrafter.snowlayout.library.SnowLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.evtevik.khmersong.app.MyApp_;
import com.evtevik.khmersong.app.SearchBox;
import com.evtevik.khmersong.server.Server_;
import com.evtevik.khmersong.server.SeverHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import evtevik.widget.PlayPauseView;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance; every setContentView overload fires it, so onViewChanged
     * runs only after a layout has been set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, so it can be put back after
        // super.onCreate; while this one is current, the registration inside init_ lands on it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the parent's onCreate can already use app, severHelper and
        // server, and see what afterExtras set up.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Layout is set only after the parent's onCreate, so every view field is still null while
        // that parent code runs.
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity with whichever notifier is current, which during onCreate is
        // onViewChangedNotifier_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApp_.getInstance();
        severHelper = SeverHelper_.getInstance_(this);
        // The extras hook runs after the helpers are set but before server is created.
        injectExtras_();
        server = new Server_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // notifyViewChanged calls onViewChanged with this activity as the view source, so each
        // setContentView call rebinds all view fields and listeners and runs init() again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry points that return a builder targeting this class; the Fragment overloads start
     * the activity through the fragment so results come back to it.
     */
    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MainActivity_.IntentBuilder_(fragment);
    }

    public static MainActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A cast throws ClassCastException if an id refers to a different widget type; an id
        // missing from the layout leaves the field null.
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        btnNext = hasViews.findViewById(R.id.btnNext);
        btnPrevious = hasViews.findViewById(R.id.btnPrevious);
        laySongPlaying = hasViews.findViewById(R.id.laySongPlaying);
        btnFlash = hasViews.findViewById(R.id.btnFlash);
        imgFlash = hasViews.findViewById(R.id.imgFlash);
        snowLayout = ((SnowLayout) hasViews.findViewById(R.id.snowLayout));
        rootView = hasViews.findViewById(R.id.rootView);
        toolbarLay = hasViews.findViewById(R.id.toolbarLay);
        tvTitleSmall = ((TextView) hasViews.findViewById(R.id.tvTitleSmall));
        tvTitleBig = ((TextView) hasViews.findViewById(R.id.tvTitleBig));
        tvSingerSmall = ((TextView) hasViews.findViewById(R.id.tvSingerSmall));
        tvSingerBig = ((TextView) hasViews.findViewById(R.id.tvSingerBig));
        btnShuffle = ((ImageView) hasViews.findViewById(R.id.btnShuffle));
        btnLove = ((ImageView) hasViews.findViewById(R.id.btnLove));
        sbVolume = ((SeekBar) hasViews.findViewById(R.id.sbVolume));
        btnRepeat = ((ImageView) hasViews.findViewById(R.id.btnRepeat));
        toolbarTitle = ((TextView) hasViews.findViewById(R.id.toolbarTitle));
        sup = ((SlidingUpPanelLayout) hasViews.findViewById(R.id.sup));
        layPlayerAction = hasViews.findViewById(R.id.layPlayerAction);
        btnPlayPause = ((PlayPauseView) hasViews.findViewById(R.id.btnPlayPause));
        tvDuration = ((TextView) hasViews.findViewById(R.id.tvDuration));
        tvTimePlaying = ((TextView) hasViews.findViewById(R.id.tvTimePlaying));
        layPlayer = hasViews.findViewById(R.id.layPlayer);
        layVolume = hasViews.findViewById(R.id.layVolume);
        layPlayingName = hasViews.findViewById(R.id.layPlayingName);
        searchBoxLay = hasViews.findViewById(R.id.searchBoxLay);
        searchBox = ((SearchBox) hasViews.findViewById(R.id.searchBox));
        img = ((ImageView) hasViews.findViewById(R.id.img));
        laySeekbar = hasViews.findViewById(R.id.laySeekbar);
        sb = ((SeekBar) hasViews.findViewById(R.id.sb));
        layListSong = hasViews.findViewById(R.id.layListSong);
        View view_btnClose = hasViews.findViewById(R.id.btnClose);
        View view_btnListPlaying = hasViews.findViewById(R.id.btnListPlaying);
        View view_btnVolume = hasViews.findViewById(R.id.btnVolume);
        View view_btnArrowDown = hasViews.findViewById(R.id.btnArrowDown);
        // The fragment is looked up through the support manager, so it is available only once the
        // layout holding it has been inflated.
        mainSwapFrg = ((MainSwapFragment) findSupportFragmentById(R.id.mainSwapFrg));
        {

            // Each null check lets a layout without that view still bind; the click handler is
            // simply not attached.
            if (view_btnClose!= null) {
                view_btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onClickbtnClose();
                    }

                }
                );
            }

            if (view_btnListPlaying!= null) {
                view_btnListPlaying.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onClickbtnListPlaying();
                    }

                }
                );
            }

            if (layPlayingName!= null) {
                layPlayingName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onClicklayPlayingName();
                    }

                }
                );
            }

            if (view_btnVolume!= null) {
                view_btnVolume.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onClickBtnVolume();
                    }

                }
                );
            }

            if (view_btnArrowDown!= null) {
                view_btnArrowDown.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onClickBtnArrowDown();
                    }

                }
                );
            }

            if (searchBoxLay!= null) {
                searchBoxLay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        onClickSearchBoxLay();
                    }

                }
                );
            }

        }
        // init() is called last so it sees every view field and listener already bound.
        init();
    }

    private android.support.v4.app.Fragment findSupportFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Runs afterExtras on each injection, both at creation and whenever setIntent replaces the
     * intent.
     */
    private void injectExtras_() {
        getIntent().getExtras();
        afterExtras();
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-running injection lets afterExtras react to the new intent rather than the one the
        // activity was created with.
        injectExtras_();
    }

    @Override
    public void showAds() {
        // Queues the parent's showAds on the UI thread with no delay, so callers such as
        // background work in callApi can trigger it safely from another thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.showAds();
            }

        }
        , 0L);
    }

    @Override
    void showSnow() {
        // Delays the parent's showSnow by 1500 ms; if removeSnow is called at the same moment,
        // snow appears at 1.5 s and is removed at 5 s, so it shows for about 3.5 s.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.showSnow();
            }

        }
        , 1500);
    }

    @Override
    void removeSnow() {
        // Removal runs on the UI thread 5000 ms after the call.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.removeSnow();
            }

        }
        , 5000);
    }

    @Override
    public void showInterstitialAd() {
        // The interstitial is shown on the UI thread 2000 ms after the request.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.showInterstitialAd();
            }

        }
        , 2000);
    }

    @Override
    protected void showDialogLoading() {
        // The loading dialog, its dismissal, the no-internet alert and loadFinish are each posted
        // to the UI thread with no delay, so they may be called from the background task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.showDialogLoading();
            }

        }
        , 0L);
    }

    @Override
    protected void dismessDialog() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.dismessDialog();
            }

        }
        , 0L);
    }

    @Override
    protected void alertNoInternet() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.alertNoInternet();
            }

        }
        , 0L);
    }

    @Override
    protected void loadFinish() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.loadFinish();
            }

        }
        , 0L);
    }

    @Override
    public void hideLayVolumeIn300() {
        // Hides the volume layout on the UI thread 300 ms after the call.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.hideLayVolumeIn300();
            }

        }
        , 300);
    }

    @Override
    protected void hideLayVolumeIn1000() {
        // Same as the 300 ms variant, but waits 1000 ms.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                MainActivity_.super.hideLayVolumeIn1000();
            }

        }
        , 1000);
    }

    @Override
    protected void callApi() {
        // Runs the parent's callApi off the UI thread; any Throwable is passed to the default
        // uncaught handler instead of being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.callApi();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void deleteDownloadedFileButNotLove() {
        // File deletion also runs on the background executor, with the same error forwarding as
        // callApi.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.deleteDownloadedFileButNotLove();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds an intent for this activity and remembers at most one fragment, which decides how
     * startForResult launches it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity becomes the context, so the fragment must be attached when
            // the builder is created.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Priority is support fragment, then framework fragment, then the plain context; this
            // way the result reaches the fragment that asked for it.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // The options bundle is passed only on API 16 and above; older versions start
                    // without it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment_.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment_.startActivityForResult(intent, requestCode);
                    }
                } else {
                    // A non-Activity context cannot receive a result, so the activity is started
                    // normally and requestCode is ignored.
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            // The returned starter wraps the builder's context, whichever path launched the
            // activity.
            return new PostActivityStarter(context);
        }

    }

}
