/*
 * Wires PlayingFragment into the fragment lifecycle and moves its work onto the right threads.
 * During onCreate it registers itself as a view-change listener and fills app and server. Once the
 * view is created, it looks up rv, layLoadMore, layEmpty and pgb, and only then calls init().
 * Options-menu clicks are sent to the superclass onClick handlers. Many superclass UI methods are
 * reposted to the UI thread through UiThreadExecutor, and loadData is run on BackgroundExecutor,
 * so the superclass can call either kind from any thread.
 */
package com.evtevik.khmersong.playing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp_;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.server.Server_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import evtevik.widget.CustomRecyclerView;

public final class PlayingFragment_ extends PlayingFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this fragment; init_ attaches this fragment to it as a listener, and it fires each
     * time onViewCreated runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view returned by onCreateView; it is null before onCreateView and after onDestroyView,
     * so findViewById returns null during those periods.
     */
    private View contentView_;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this constructor
     * must stay.
     */
    public PlayingFragment_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The static notifier slot is swapped to this fragment's notifier so that
        // registerOnViewChangedListener inside init_ attaches to it; the previous notifier is put
        // back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so app, server and the listener are already set when the
        // superclass's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id)
    {
        return contentView_ != null ? contentView_.findViewById(id) : null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view from the superclass takes precedence; fragment_search is inflated only when it
        // returns null, with attachToRoot false because the fragment manager adds the view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if(contentView_ == null)
            contentView_ = inflater.inflate(R.layout.fragment_search, container, false);
        return contentView_;
    }

    public void onDestroyView()
    {
        // The view fields are cleared only after super.onDestroyView, so the superclass can still
        // use them there, and a fragment kept on the back stack no longer holds the dead views.
        super.onDestroyView();
        contentView_ = null;
        rv = null;
        layLoadMore = null;
        layEmpty = null;
        pgb = null;
        layEmpty = null;
    }

    private void init_(Bundle savedInstanceState)
    {
        // The static call attaches to whichever notifier is current, which is
        // onViewChangedNotifier_ because of the swap in onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApp_.getInstance();
        // A new Server_ is built on every onCreate from the activity the fragment is attached to
        // at that moment.
        server = new Server_(getActivity());
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after super.onViewCreated, and contentView_ is already set by then, so the
        // lookups in onViewChanged find the views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        // A missing id yields null, and a view of another type makes the cast throw
        // ClassCastException; init() runs only after all four fields are assigned.
        rv = (CustomRecyclerView)hasViews.findViewById(R.id.rv);
        layLoadMore = hasViews.findViewById(R.id.layLoadMore);
        layEmpty = hasViews.findViewById(R.id.layEmpty);
        pgb = (ProgressBar)hasViews.findViewById(R.id.pgb);
        init();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Both menus go into the same Menu, and the findItem lookups come after both inflations so
        // items from either file can be found; an absent id leaves the field null.
        inflater.inflate(R.menu.menu_main, menu);
        inflater.inflate(R.menu.menu_love, menu);
        menuSearch = menu.findItem(R.id.menuSearch);
        menuSinger = menu.findItem(R.id.menuSinger);
        menuRefresh = menu.findItem(R.id.menuRefresh);
        menuLove = menu.findItem(R.id.menuLove);
        menuComment = menu.findItem(R.id.menuComment);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as true, so only ids not matched below take their result from the superclass;
        // menu_close is handled even though no field holds its item.
        boolean handled = true;
        int itemId = item.getItemId();
        if(itemId == R.id.menuLove)
            onClickLove();
        else
        if(itemId == R.id.menuSinger)
            onClickSigner();
        else
        if(itemId == R.id.menuSearch)
            onClickSearch();
        else
        if(itemId == R.id.menuRefresh)
            onClickRefresh();
        else
        if(itemId == R.id.menuComment)
            onClickComment();
        else
        if(itemId == R.id.menu_close)
            onClickClose();
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    protected void showList()
    {
        // Calls super.showList on the UI thread; the inner task is queued from inside the outer
        // one.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                UiThreadExecutor.runTask("", new Runnable() {

                    public void run()
                    {
                        PlayingFragment_.super.showList();
                    }

                }
, 0L);
            }

        }
, 0L);
    }

    protected void setupPlaylistManager()
    {
        // Like the methods after it, this wraps the superclass call in a UiThreadExecutor task
        // with an empty id and zero delay, so background code such as loadData may call it.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.setupPlaylistManager();
            }

        }
, 0L);
    }

    protected void loadFinish(final List<Song> songs)
    {
        // songs is captured by the Runnable as the same list reference, so changes made to it
        // before the task runs are seen by super.loadFinish.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.loadFinish(songs);
            }

        }
, 0L);
    }

    protected void loadFinish_(final List<Song> songs)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.loadFinish_(songs);
            }

        }
, 0L);
    }

    protected void showLoadMoreBar()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.showLoadMoreBar();
            }

        }
, 0L);
    }

    protected void hideLoadMoreBar()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.hideLoadMoreBar();
            }

        }
, 0L);
    }

    protected void loadMoreFinishOnUiThread(final List<Song> data)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.loadMoreFinishOnUiThread(data);
            }

        }
, 0L);
    }

    protected void loadFinishNoData()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.loadFinishNoData();
            }

        }
, 0L);
    }

    protected void onLoadError(final String msg)
    {
        // msg is captured as final and passed unchanged to super.onLoadError on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.onLoadError(msg);
            }

        }
, 0L);
    }

    protected void showLoadingDialog()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.showLoadingDialog();
            }

        }
, 0L);
    }

    protected void dismissDialog()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.dismissDialog();
            }

        }
, 0L);
    }

    protected void onFinishRefresh()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.onFinishRefresh();
            }

        }
, 0L);
    }

    protected void showDialogLoading()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.showDialogLoading();
            }

        }
, 0L);
    }

    protected void hideLayEmpty()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.hideLayEmpty();
            }

        }
, 0L);
    }

    protected void showLayEmpty()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.showLayEmpty();
            }

        }
, 0L);
    }

    protected void dismessDialog()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                PlayingFragment_.super.dismessDialog();
            }

        }
, 0L);
    }

    protected void loadData()
    {
        // super.loadData runs on a BackgroundExecutor thread, reached through an outer task that
        // queues an inner one.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute()
            {
                try {
                    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

                        public void execute()
                        {
                            try {
                                PlayingFragment_.super.loadData();
                            } catch (Throwable e) {
                                // A throwable from super.loadData is not rethrown; it is handed to
                                // the default uncaught exception handler with the worker thread.
                                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                            }
                        }

                    }
);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
);
    }

    /**
     * Builds fragments with arguments; args is filled through the FragmentBuilder base before
     * build is called.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, PlayingFragment>
    {

        public PlayingFragment build()
        {
            PlayingFragment_ fragment_ = new PlayingFragment_();
            // Arguments are set on the new fragment before it is returned, so they are in place
            // before the fragment is attached.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_()
        {
        }
    }

}
