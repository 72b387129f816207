/*
 * Starts expand or collapse animations on a view, vertically through ExpandCollapseAnimation or
 * horizontally through ExpandCollapseWidthAnimation, using 300 ms unless a time is passed. A new
 * animation starts only when the view has none attached, and each one's end listener clears it
 * from the view. Calls made while an animation runs are dropped, not queued.
 */
package evtevik.animation;

import android.view.View;
import android.view.animation.Animation;

public class ExpendCollapseAnimationHelper {
	public static final int ANIM_TIME = 300;

	public static void animateViewVertical(View v, boolean isShow) {
		animateViewVertical(v, isShow, ANIM_TIME);
	}

	public static void animateViewVertical(View v, boolean isShow,
			int animTime) {
		if (v.getAnimation() == null) {
			Animation a = null;
			if (isShow) {
				// Type 0 is passed for showing and 1 for hiding.
				a = new ExpandCollapseAnimation(v, animTime, 0);
			} else {
				a = new ExpandCollapseAnimation(v, animTime, 1);
			}

			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					View v = ((ExpandCollapseAnimation) animation)
							.getAnimatedView();
					// Without this, getAnimation() would stay non-null and every later call on
					// this view would be ignored.
					v.clearAnimation();

				}
			});
			v.startAnimation(a);
		}
	}

	public static void animateViewHorizontal(View v, boolean isShow) {
		// do nothing when view is visible not need to show
		if (isShow) {
			if (v.getVisibility() != View.VISIBLE) {
				animateViewHorizontal(v, isShow, ANIM_TIME);
			}
		} else {
			animateViewHorizontal(v, isShow, ANIM_TIME);
		}
	}

	public static void animateViewHorizontal(View v, boolean isShow, int animTime) {
		// Showing an already visible view is skipped; hiding is always attempted, even on a view
		// that is already gone.
		if (!(isShow && (v.getVisibility() == View.VISIBLE))) {
			if (v.getAnimation() == null) {
				Animation a = null;
				if (isShow) {
					a = new ExpandCollapseWidthAnimation(v, animTime, 0);
				} else {
					a = new ExpandCollapseWidthAnimation(v, animTime, 1);
				}

				a.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						View v = ((ExpandCollapseWidthAnimation) animation)
								.getAnimatedView();
						// Clears the finished width animation so the getAnimation() check lets the
						// next call through.
						v.clearAnimation();

					}
				});
				v.startAnimation(a);
			}
		}
	}

}
