package com.evtevik.khmersong.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import evtevik.tool.Utils;

/**
 * Moves the toolbar with the list: it slides up while the list scrolls down and comes back when
 * the list scrolls up. When the scroll stops it settles fully shown or fully hidden, in the
 * direction of the last scroll. One instance can serve several lists.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Read once here; a later change in toolbar height is not seen.
     */
    private int mToolbarHeight;
    /**
     * How far the toolbar is pushed up, from 0 (shown) to mToolbarHeight (hidden).
     */
    private int mToolbarOffset = 0;
    private boolean mControlsVisible = true;
    /**
     * Last non-zero dy; reset to 0 after settling so an idle without scrolling does nothing.
     */
    private int mLastDy = 0;

    public HidingScrollListener(Context context) {
        mToolbarHeight = Utils.getToolbarHeight(context);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy == 0) {
            return;
        }
        mLastDy = dy;
        // Clamped to 0..mToolbarHeight: with a height of 56 and an offset of 50, dy 20 gives 56
        // and dy -70 gives 0.
        int offset = Math.max(0, Math.min(mToolbarHeight, mToolbarOffset + dy));
        if (offset != mToolbarOffset) {
            mToolbarOffset = offset;
            onMoved(mToolbarOffset);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE && mLastDy != 0) {
            // Kept to tell whether settling flipped the state.
            boolean wasVisible = mControlsVisible;
            if (mLastDy > 0) {
                setInvisible();
            } else {
                setVisible();
            }
            mLastDy = 0;
            // The pages line their first row up with the toolbar, so they are told only while
            // that row is on screen; further down the list nothing needs to move.
            if (wasVisible != mControlsVisible && isFirstRowShown(recyclerView)) {
                onToolbarChange(mControlsVisible);
            }
        }
    }

    private boolean isFirstRowShown(RecyclerView recyclerView) {
        // Only the child at index 0 is checked; an empty list counts as not shown.
        return recyclerView.getChildCount() > 0
                && recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)) == 0;
    }

    public void setVisible() {
        // onShow runs only if the toolbar is at least partly hidden.
        if (mToolbarOffset > 0) {
            onShow();
            mToolbarOffset = 0;
        }
        mControlsVisible = true;
    }

    private void setInvisible() {
        if (mToolbarOffset < mToolbarHeight) {
            onHide();
            mToolbarOffset = mToolbarHeight;
        }
        mControlsVisible = false;
    }

    public abstract void onMoved(int distance);

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onToolbarChange(boolean isShow);
}
