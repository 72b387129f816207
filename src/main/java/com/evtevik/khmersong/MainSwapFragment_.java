/*
 * Binds pager and layLove to the inflated layout and moves showWithAnim onto the main thread. In
 * onCreate it installs its own OnViewChangedNotifier, so init_ registers this fragment with that
 * notifier, and then restores the previous one. onViewCreated fires the notifier, and
 * onViewChanged looks up both views. onDestroyView clears them, so pager and layLove are null from
 * then until the next onViewCreated.
 */
package com.evtevik.khmersong;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of MainSwapFragment that binds its views and runs showWithAnim on the
 * main thread. MainActivity creates it from its layout and calls afterViews itself.
 */
public final class MainSwapFragment_
    extends MainSwapFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was installed before; putting it back after
        // super.onCreate limits registration to this fragment's own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // There is no view before onCreateView or after onDestroyView, so lookups give null
        // instead of throwing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the superclass returns no view, the fragment's layout is inflated here;
        // attachToRoot is false because the fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_main_swap, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping these references lets the old view hierarchy go while the fragment object lives
        // on.
        contentView_ = null;
        pager = null;
        layLove = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so onViewChanged finds the views that now exist.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pager = ((ViewPager) hasViews.findViewById(R.id.pager));
        layLove = hasViews.findViewById(R.id.layLove);
    }

    @Override
    public void showWithAnim() {
        // MainActivity.callApi calls this from its background thread.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // Calls MainSwapFragment's version; the empty id and zero delay add no grouping
                // and no wait.
                MainSwapFragment_.super.showWithAnim();
            }

        }, 0L);
    }

}
