/*
 * Binds btnPlayPause, tvTitleSmall and layPlayerSmall and forwards play/pause clicks to
 * onClick_btnPlayPause. During onCreate it installs its own notifier so that init_ registers the
 * fragment with it, and then restores the previous one. onViewCreated fires that notifier;
 * onViewChanged binds the views, attaches the click and then calls init. onDestroyView clears all
 * three views.
 */
package com.evtevik.khmersong.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevik.khmersong.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import evtevik.widget.PlayPauseView;

/**
 * Subclass of PlayerState0Fragment (a platform fragment) that binds its views and the play/pause
 * click, then runs init().
 */
public final class PlayerState0Fragment_
    extends PlayerState0Fragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate, so only this fragment registers
        // with its own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // No view exists before onCreateView or after onDestroyView, so lookups give null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Used when the superclass returns no view; the fragment manager attaches it to the
            // container.
            contentView_ = inflater.inflate(R.layout.frg_player_state0, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Lets the old views go while the fragment is kept.
        btnPlayPause = null;
        tvTitleSmall = null;
        layPlayerSmall = null;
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
        btnPlayPause = ((PlayPauseView) hasViews.findViewById(R.id.btnPlayPause));
        tvTitleSmall = ((TextView) hasViews.findViewById(R.id.tvTitleSmall));
        layPlayerSmall = hasViews.findViewById(R.id.layPlayerSmall);
        // If the layout has no such button, the click is skipped rather than failing.
        if (btnPlayPause != null) {
            btnPlayPause.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onClick_btnPlayPause();
                }

            }
            );
        }
        // init runs last, so it sees all three views bound; it runs again each time a new view is
        // created.
        init();
    }

}
