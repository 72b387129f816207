/*
 * Changes a view's layout height on each animation frame and then asks for a new layout. The
 * constructor takes the target height from the layout params; for type 0 it also starts the view
 * at height 0 and makes it visible. Frames scale the height by the interpolated time, and the last
 * frame sets the exact end state.
 */
package evtevik.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's height between 0 and the height its layout params hold at construction; type 0
 * grows to that height, any other value shrinks to 0.
 */
public class ExpandCollapseAnimation extends Animation {
	private View mAnimatedView;
	private int mEndHeight;
	/**
	 * 0 is to expand
	 * 
	 */
	private int mType;


	public ExpandCollapseAnimation(View view, int durationMillis,
			int type) {

		setDuration(durationMillis);
		mAnimatedView = view;

		// The height is read as a pixel count, so the params must hold a fixed height when the
		// animation is built.
		mEndHeight = mAnimatedView.getLayoutParams().height;

		mType = type;
		if (mType == 0) {
			mAnimatedView.getLayoutParams().height = 0;
			mAnimatedView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			if (mType == 0)
				mAnimatedView.getLayoutParams().height = (int) (mEndHeight * interpolatedTime);
			else
				mAnimatedView.getLayoutParams().height = mEndHeight
						- (int) (mEndHeight * interpolatedTime);
			mAnimatedView.requestLayout();
		} else {

			// The final frame sets the exact height instead of the scaled value, so rounding
			// cannot leave the view a pixel short.
			if (mType == 0) {
				mAnimatedView.getLayoutParams().height = mEndHeight;
				mAnimatedView.requestLayout();
			} else {
				mAnimatedView.getLayoutParams().height = 0;
				mAnimatedView.setVisibility(View.GONE);
				mAnimatedView.requestLayout();
				// After hiding the view, the full height is put back in the params, so a later
				// expand of the same view reads the original height.
				mAnimatedView.getLayoutParams().height = mEndHeight;
			}

		}

	}

	public View getAnimatedView() {
		return mAnimatedView;
	}

}
