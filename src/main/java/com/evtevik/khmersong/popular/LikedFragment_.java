/*
 * Extends LikedFragment to wire in its dependencies and views, and to run selected methods on
 * specific threads through the AndroidAnnotations executors. onCreate runs init_ while this
 * fragment's own notifier is installed, so the fragment registers itself as a view-change
 * listener. onViewCreated then fires onViewChanged, which looks up rv, layLoadMore and layEmpty
 * and only then calls afterViews. The view-updating overrides post the superclass call to the UI
 * thread, while loadData and callApiLoadMore run the superclass body on a BackgroundExecutor
 * thread. The nested builder creates this subclass and attaches the collected arguments.
 */
package com.evtevik.khmersong.popular;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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

public final class LikedFragment_
    extends LikedFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Root view returned from onCreateView; findViewById searches only inside it, and
     * onDestroyView sets it back to null.
     */
    private View contentView_;
    /**
     * Notifier owned by this instance; onCreate installs it around init_ so the fragment's own
     * registration lands here.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this notifier and returns the one that was current. Restoring
        // that one after super.onCreate keeps registrations made later, by other components, off
        // this fragment's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so app, server and the options-menu flag are already set
        // when the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so lookups return null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass gets the first chance to supply a view; fragment_like is inflated only
        // when it returns null, and attachToRoot is false so the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_like, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference once the view is torn down; onViewChanged assigns fresh ones
        // when a new view is created.
        contentView_ = null;
        rv = null;
        layLoadMore = null;
        layEmpty = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Registers on whichever notifier is current, which is onViewChangedNotifier_ only because
        // onCreate installed it just before calling init_.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApp_.getInstance();
        server = new Server_(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after super.onViewCreated, so the fields are looked up from the view
        // that was just created.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The cast requires the R.id.rv view to be a CustomRecyclerView; afterViews runs only
        // after all three fields are set.
        rv = ((CustomRecyclerView) hasViews.findViewById(R.id.rv));
        layLoadMore = hasViews.findViewById(R.id.layLoadMore);
        layEmpty = hasViews.findViewById(R.id.layEmpty);
        afterViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_love before calling super, so the superclass can add to or change the same
        // menu.
        inflater.inflate(R.menu.menu_love, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only menu_close is consumed here, returning true; every other item goes to the
        // superclass.
        if (R.id.menu_close == item.getItemId()) {
            onClickClose();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void showList() {
        // Posts the superclass method to the UI thread with zero delay, so it can be called from
        // any thread, including the background tasks below; the same pattern covers each UI
        // override down to onLoadError.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.showList();
            }

        }, 0L);
    }

    @Override
    protected void showNotNet() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.showNotNet();
            }

        }, 0L);
    }

    @Override
    protected void setupPlaylistManager() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.setupPlaylistManager();
            }

        }, 0L);
    }

    @Override
    protected void addSongToOldPlayList(final List<Song> newsSongs) {
        // The captured list is the same object the caller passed, not a copy, so changes made
        // before the task runs are visible to it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.addSongToOldPlayList(newsSongs);
            }

        }, 0L);
    }

    @Override
    protected void loadFinish(final List<Song> songs) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.loadFinish(songs);
            }

        }, 0L);
    }

    @Override
    protected void loadFinish_(final List<Song> songs) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.loadFinish_(songs);
            }

        }, 0L);
    }

    @Override
    protected void showLoadMoreBar() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.showLoadMoreBar();
            }

        }, 0L);
    }

    @Override
    protected void hideLoadMoreBar() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.hideLoadMoreBar();
            }

        }, 0L);
    }

    @Override
    protected void loadMoreFinish(final List<Song> songs) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.loadMoreFinish(songs);
            }

        }, 0L);
    }

    @Override
    protected void loadFinishNoData() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.loadFinishNoData();
            }

        }, 0L);
    }

    @Override
    protected void onLoadError(final String msg) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LikedFragment_.super.onLoadError(msg);
            }

        }, 0L);
    }

    @Override
    protected void loadData() {
        // The superclass loadData runs off the UI thread; any Throwable is passed to the thread's
        // default uncaught-exception handler rather than being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LikedFragment_.super.loadData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void callApiLoadMore(final int offset) {
        // Same background handling as loadData, with offset passed through unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LikedFragment_.super.callApiLoadMore(offset);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * build creates LikedFragment_ rather than the plain superclass, so the wiring above applies,
     * and it sets the arguments collected by the builder.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, LikedFragment>
    {


        @Override
        public LikedFragment build() {
            LikedFragment_ fragment_ = new LikedFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
