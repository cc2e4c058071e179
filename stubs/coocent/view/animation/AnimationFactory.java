// Stand-in for the page flip animations of the app maker's view library (not served by any
// registry): slides a ViewAnimator over to its other child.
package coocent.view.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public class AnimationFactory
{
	public enum FlipDirection
	{
		/** The current page leaves to the left, the next one enters from the right. */
		LEFT_RIGHT,
		/** The current page leaves to the right, the next one enters from the left. */
		RIGHT_LEFT
	}

	private static final long DURATION = 300;

	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir)
	{
		float sign = dir == FlipDirection.LEFT_RIGHT ? 1f : -1f;
		viewAnimator.setInAnimation(slide(sign, 0f));
		viewAnimator.setOutAnimation(slide(0f, -sign));
		// showNext wraps round to the first child.
		viewAnimator.showNext();
	}

	private static Animation slide(float fromX, float toX)
	{
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		a.setDuration(DURATION);
		return a;
	}
}
