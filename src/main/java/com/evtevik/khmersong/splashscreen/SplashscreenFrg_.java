/*
 * Wraps SplashscreenFrg with the lookups, click wiring and delayed call its annotations ask for.
 * onCreate registers the fragment with a private view notifier, and onCreateView falls back to
 * frg_splashscreen when the parent gives no view. onViewCreated sends the notifier's event to
 * onViewChanged, which binds four views, hooks the click on view and then starts init. Destroying
 * the view clears those four fields and the cached root.
 */
package com.evtevik.khmersong.splashscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevik.khmersong.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of SplashscreenFrg that binds its views and click, then runs init(); openMainIn1500
 * runs on the main thread 1500 ms after the call.
 */
public final class SplashscreenFrg_
    extends SplashscreenFrg
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped in only while init_ registers this fragment, then restored, so other fragments
        // keep whichever notifier was current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // With no root yet, or after destruction, lookups return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching; the fragment manager adds the returned root to the
            // container.
            contentView_ = inflater.inflate(R.layout.frg_splashscreen, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Cleared so the fragment does not hold the old hierarchy after its view is destroyed.
        view = null;
        imgDisk = null;
        tv = null;
        rootView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        view = hasViews.findViewById(R.id.view);
        imgDisk = hasViews.findViewById(R.id.imgDisk);
        // The casts fail only when the id exists with another view type; a missing id just leaves
        // the field null.
        tv = ((TextView) hasViews.findViewById(R.id.tv));
        rootView = ((ViewGroup) hasViews.findViewById(R.id.rootView));
        // The click is wired only when the layout has this view.
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onClickSplashscreen();
                }

            }
            );
        }
        // init runs after all four fields are assigned, so it can read them.
        init();
    }

    @Override
    protected void openMainIn1500() {
        // Each call queues its own task. Calling twice runs the parent method twice, each 1500 ms
        // after its own call, and this call returns at once.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SplashscreenFrg_.super.openMainIn1500();
            }

        }
        , 1500);
    }

}
