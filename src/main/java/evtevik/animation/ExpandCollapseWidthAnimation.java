/*
 * Animates a view's width between zero and the width held in its layout params, growing it for
 * type 0 and shrinking it for any other type. The constructor reads the target width and prepares
 * an expand. The framework then calls applyTransformation each frame, which rewrites the layout
 * width and requests a new layout.
 */
package evtevik.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseWidthAnimation extends Animation {
	private View mAnimatedView;
	private int mEndWith;
	/**
	 * 0 is to expand
	 * 
	 */
	private int mType;


	public ExpandCollapseWidthAnimation(View view, int durationMillis,
			int type) {

		setDuration(durationMillis);
		mAnimatedView = view;

		// Read once here, so the view must already have layout params holding a fixed pixel width
		// for the frame arithmetic to give real sizes.
		mEndWith = mAnimatedView.getLayoutParams().width;

		mType = type;
		if (mType == 0) {
			mAnimatedView.getLayoutParams().width = 0;
			mAnimatedView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// With a 200 px target at 0.25, an expand sets 50 and a collapse sets 150.
		if (interpolatedTime < 1.0f) {
			if (mType == 0)
				mAnimatedView.getLayoutParams().width = (int) (mEndWith * interpolatedTime);
			else
				mAnimatedView.getLayoutParams().width = mEndWith
						- (int) (mEndWith * interpolatedTime);
			mAnimatedView.requestLayout();
		} else {

			if (mType == 0) {
				mAnimatedView.getLayoutParams().width = mEndWith;
				mAnimatedView.requestLayout();
			} else {
				mAnimatedView.getLayoutParams().width = 0;
				mAnimatedView.setVisibility(View.GONE);
				mAnimatedView.requestLayout();
				// Puts the stored width back after the view is gone, so a later expand of this
				// view reads the full width again.
				mAnimatedView.getLayoutParams().width = mEndWith;
			}

		}

	}

	public View getAnimatedView() {
		return mAnimatedView;
	}

}
