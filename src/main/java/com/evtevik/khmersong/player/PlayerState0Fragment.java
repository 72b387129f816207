/*
 * Small player bar fragment built by AndroidAnnotations: once its views are bound it starts the
 * title marquee and hands its container to MainActivity, and its button toggles the play/pause
 * view.
 */
package com.evtevik.khmersong.player;

import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.evtevik.khmersong.MainActivity;
import com.evtevik.khmersong.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import evtevik.widget.PlayPauseView;

@EFragment(R.layout.frg_player_state0)
public class PlayerState0Fragment extends Fragment{

    @ViewById
    protected PlayPauseView btnPlayPause;

    @ViewById
    protected TextView tvTitleSmall;

    @ViewById
    protected View layPlayerSmall;


    @AfterViews
    protected void init(){
        // Selecting the title lets it scroll when its layout uses marquee ellipsizing; the cast
        // below requires the host activity to be MainActivity.
        tvTitleSmall.setSelected(true);
        ((MainActivity)getActivity()).setLayPlayerSmall(layPlayerSmall);
    }

    @Click(R.id.btnPlayPause)
    protected void onClick_btnPlayPause(){
        btnPlayPause.toggle();
    }


}
