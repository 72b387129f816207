/*
 * Applies a Khmer typeface from the app's assets to a TextView. It keeps one Typeface per style in
 * static fields, so each is loaded at most once per process and shared by every view.
 */
package evtevik.khmer;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class TextViewKhmerHelper {
	private static final String FONT_NAME_NORMAL = "KhmerOSBokor.ttf";
	/**
	 * Holds the same file name as the normal style, so both caches load the same asset.
	 */
	private static final String FONT_NAME_BOLD = "KhmerOSBokor.ttf";
	private static Typeface mTypeFace;
	private static Typeface mTypeFaceBold;

	/**
	 * textStyle 0 is normal, 1 is bold.
	 */
	public TextViewKhmerHelper(Context context, TextView textView, int textStyle) {
		// Any style other than 0 or 1 leaves the view's typeface unchanged.
		if (textStyle == 0) {
			if (mTypeFace == null) {
				mTypeFace = Typeface.createFromAsset(context.getAssets(),
						FONT_NAME_NORMAL);
			}
			textView.setTypeface(mTypeFace);
		} else if (textStyle == 1) {
			if (mTypeFaceBold == null) {
				mTypeFaceBold = Typeface.createFromAsset(context.getAssets(),
						FONT_NAME_BOLD);
			}
			textView.setTypeface(mTypeFaceBold);
		}

	}

}
