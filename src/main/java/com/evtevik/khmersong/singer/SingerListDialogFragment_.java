/*
 * Fills in what SingerListDialogFragment leaves to annotations: view binding, injected fields and
 * thread hops. During onCreate the fragment registers with its own view notifier and gets app and
 * server. The first onViewCreated then makes onViewChanged bind rv, layLoading and the close click
 * before afterViews runs. loadData and callApi return at once and hand the parent's version to the
 * main thread and to a background worker. onDestroyView drops the cached root and the bound views,
 * so lookups yield null until a new view is made.
 */
package com.evtevik.khmersong.singer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp_;
import com.evtevik.khmersong.server.Server_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import evtevik.widget.CustomRecyclerView;

/**
 * Subclass of SingerListDialogFragment that injects app and server, binds its views and the close
 * click, then runs afterViews(); loadData runs on the main thread and callApi in the background.
 */
public final class SingerListDialogFragment_
    extends SingerListDialogFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped only around init_, so the registration inside it
        // lands on this fragment's notifier. The old notifier is restored after super.onCreate,
        // leaving the global slot as it was found.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView or after onDestroyView there is no root, so any lookup returns null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent class wins. The layout is inflated only when it returns
        // null, with attachToRoot false because the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_singer_list, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields are cleared here because the fragment can outlive its view hierarchy.
        contentView_ = null;
        rv = null;
        layLoading = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = MyApp_.getInstance();
        // A new Server_ is built with the hosting activity on each onCreate; the fragment is
        // attached by then, so getActivity() has a value.
        server = new Server_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only after the root is stored, because the lookups in onViewChanged go through
        // findViewById above.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves the field null rather than failing.
        rv = ((CustomRecyclerView) hasViews.findViewById(R.id.rv));
        layLoading = hasViews.findViewById(R.id.layLoading);
        View view_btnClose = hasViews.findViewById(R.id.btnClose);
        // The close button is optional; without it no click is wired.
        if (view_btnClose != null) {
            view_btnClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onClickClose();
                }

            }
            );
        }
        // afterViews comes last, once every field it may read has been bound.
        afterViews();
    }

    @Override
    protected void loadData() {
        // The parent's loadData is queued on the main thread with no delay, so this call returns
        // before it runs.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SingerListDialogFragment_.super.loadData();
            }

        }
        , 0L);
    }

    @Override
    protected void callApi(final Context context) {
        // The parent's callApi runs on a background thread, so it must not touch views directly.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    SingerListDialogFragment_.super.callApi(context);
                } catch (Throwable e) {
                    // A Throwable from the worker is passed to the default uncaught-exception
                    // handler with the worker thread, so it is reported like any uncaught crash.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
