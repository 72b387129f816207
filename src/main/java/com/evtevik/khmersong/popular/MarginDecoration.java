/*
 * Adds space above the item at adapter position 0 equal to the toolbar height, and zero left,
 * right and bottom offsets for every item, so the first row is pushed down by one toolbar height.
 */
package com.evtevik.khmersong.popular;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evtevik.khmersong.R;

import evtevik.tool.Utils;

public class MarginDecoration extends RecyclerView.ItemDecoration {
    private int margin ;
    private int count=-1;
    private Context context;

    private int acbHeight;
    private int acbTabHeight ;

    public MarginDecoration(Context context) {
        //get the dimension of the margin
        margin = context.getResources().getDimensionPixelSize(R.dimen.item_margin);
        acbHeight= Utils.getToolbarHeight(context);
        // acbTabHeight is simply the toolbar height and is the only value used as an offset.
        acbTabHeight=acbHeight;
        this.context=context;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        //set the margin
        outRect.bottom = 0;
        outRect.left = 0;
        outRect.right = 0;
        // The cast requires the RecyclerView to use a LinearLayoutManager; any other manager
        // throws ClassCastException.
        LinearLayoutManager llm = (LinearLayoutManager) parent.getLayoutManager();
        llm.findLastCompletelyVisibleItemPosition();
        int pos = parent.getChildAdapterPosition(view);
        // Only position 0 gets a top offset; other items keep the top value RecyclerView passed
        // in, which it clears to zero before each call.
        if (pos == 0) {
            outRect.top=acbTabHeight;
        }

    }
}
