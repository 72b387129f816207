/*
 * Reads screen sizes in pixels: the theme's action bar height and the display width.
 */
package evtevik.tool;

import android.content.Context;
import android.content.res.TypedArray;

import com.evtevik.khmersong.R;

public class Utils {
	/**
	 * The theme's actionBarSize in pixels.
	 */
	public static int getToolbarHeight(Context context) {
		final TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
				new int[] { R.attr.actionBarSize });
		// Yields 0 when the theme lacks the attribute; the float dimension is truncated toward
		// zero.
		int toolbarHeight = (int) styledAttributes.getDimension(0, 0);
		// The value is copied out before recycle returns the array to the pool.
		styledAttributes.recycle();
		return toolbarHeight;
	}

	public static int getScrenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
