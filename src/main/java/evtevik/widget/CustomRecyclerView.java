package evtevik.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView the song and singer lists are laid out with.
 */
public class CustomRecyclerView extends RecyclerView {

    /**
     * Only the layout-inflation constructor exists, so code must pass an AttributeSet.
     */
    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
