/*
 * Extends PopularFragment to supply its view lookup, dependency setup, menu dispatch and
 * threading. During onCreate a fragment-local notifier is installed so that init_ registers this
 * object with it, and the previous notifier is then put back. onCreateView keeps the root view,
 * and onViewCreated fires onViewChanged, which binds rv, layLoadMore, layEmpty and pgb by id and
 * then calls init. Most view-updating overrides post the parent's method onto the main thread,
 * while loadData runs the parent's version on a background executor. onDestroyView drops the view
 * references so they are bound again for the next view.
 */
package com.evtevik.khmersong.popular;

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

public final class PopularFragment_
    extends PopularFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered while this fragment's onCreate runs; it is notified once
     * the view exists, so the view fields can be bound.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; it is null before creation and after onDestroyView, and
     * findViewById then returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so that the registration in init_ attaches to it and
        // not to another instance's; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so app and server are already set when the parent's
        // onCreate body runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups before onCreateView or after onDestroyView return null instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent takes precedence; the fragment_popular layout is inflated
        // only when the parent returns null, with attachToRoot false because the fragment manager
        // attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_popular, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and the bound views so the old hierarchy is not held after destruction;
        // onViewChanged binds them again for the next view.
        contentView_ = null;
        rv = null;
        layLoadMore = null;
        layEmpty = null;
        pgb = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // app comes from a shared instance, while server is a new REST client built for the host
        // activity on each onCreate.
        app = MyApp_.getInstance();
        server = new Server_(getActivity());
        // Without this call the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged for the listeners registered in onCreate; contentView_ is set by
        // now, so findViewById can resolve ids.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Static entry point for creating the fragment with arguments through FragmentBuilder_.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each view is looked up by id in the inflated layout, and a missing id leaves its field
        // null; init is called only after all four fields are assigned.
        rv = ((CustomRecyclerView) hasViews.findViewById(R.id.rv));
        layLoadMore = hasViews.findViewById(R.id.layLoadMore);
        layEmpty = hasViews.findViewById(R.id.layEmpty);
        pgb = ((ProgressBar) hasViews.findViewById(R.id.pgb));
        init();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        // menuSearch is kept for the parent's use, and the parent's onCreateOptionsMenu runs after
        // the inflate, so it sees these items.
        menuSearch = menu.findItem(R.id.menuSearch);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        int itemId_ = item.getItemId();
        // Each known menu id calls its handler and consumes the event; any other id falls through
        // to the parent's handling.
        if (itemId_ == R.id.menuLove) {
            onClickLove();
            retValue = true;
        } else {
            if (itemId_ == R.id.menuSinger) {
                onClickSigner();
                retValue = true;
            } else {
                if (itemId_ == R.id.menuSearch) {
                    onClickSearch();
                    retValue = true;
                } else {
                    if (itemId_ == R.id.menuRefresh) {
                        onClickRefresh();
                        retValue = true;
                    } else {
                        if (itemId_ == R.id.menuComment) {
                            onClickComment();
                            retValue = true;
                        } else {
                            retValue = super.onOptionsItemSelected(item);
                        }
                    }
                }
            }
        }
        return retValue;
    }

    @Override
    protected void showList() {
    	// Posted to the main thread with zero delay, so a caller on a background thread can update
    	// views; the parent's body runs asynchronously on that thread.
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.showList();
			}
		}, 0L);
    }

    @Override
    protected void setupPlaylistManager() {
    	// Uses the same main-thread posting as showList; the overrides that follow repeat this
    	// pattern.
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.setupPlaylistManager();
			}
		}, 0L);
    }

    @Override
    protected void loadFinish(final List<Song> results) {
    	// results is passed on to the parent's method once the task runs on the main thread.
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.loadFinish(results);
			}
		}, 0L);
    }

    @Override
    protected void loadFinish_(final List<Song> results) {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.loadFinish_(results);
			}
		}, 0L);
    }

    @Override
    protected void showLoadMoreBar() {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.showLoadMoreBar();
			}
		}, 0L);
    }

    @Override
    protected void hideLoadMoreBar() {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.hideLoadMoreBar();
			}
		}, 0L);
    }

    /**
     * This is also a main-thread wrapper, so calling it from a background load is allowed.
     */
    @Override
    protected void loadMoreFinishOnUiThread(final List<Song> results) {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.loadMoreFinishOnUiThread(results);
			}
		}, 0L);
    }

    @Override
    protected void loadFinishNoData() {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.loadFinishNoData();
			}
		}, 0L);
    }

    @Override
    protected void onLoadError(final String msg) {
    	// msg reaches the parent's error handling unchanged, on the main thread.
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.onLoadError(msg);
			}
		}, 0L);
    }

    @Override
    protected void showLoadingDialog() {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.showLoadingDialog();
			}
		}, 0L);
    }

    @Override
    protected void dismissDialog() {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.dismissDialog();
			}
		}, 0L);
    }

    @Override
    protected void onFinishRefresh() {
    	UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				PopularFragment_.super.onFinishRefresh();
			}
		}, 0L);
    }

    @Override
    protected void loadData() {
    	// Runs the parent's loadData on a background thread; the main-thread wrappers above let it
    	// call the view-updating methods from there.
    	BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					PopularFragment_.super.loadData();
				} catch (Throwable e) {
					// A throwable from the background task is handed to the default
					// uncaught-exception handler instead of being swallowed by the executor.
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
    }

    public static class FragmentBuilder_
        extends FragmentBuilder< FragmentBuilder_, PopularFragment >
    {


        public PopularFragment build() {
            // Creates this subclass rather than the parent, so the wiring above applies; the
            // arguments gathered by the builder become the fragment's arguments.
            PopularFragment_ fragment_ = new PopularFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
