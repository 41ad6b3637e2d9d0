package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Base of the animation helpers: starts an animation on a view.
 */
public abstract class AnimationUtils {

	/**
	 * Duration of an animation started without one, in milliseconds.
	 */
	static final long DURATION_DEFAULT = 300;

	protected AnimationUtils() {
	}

	protected static <T extends Animation> T animate(final View view, final Animation.AnimationListener listener, final T animation) {
		return animate(view, listener, animation, DURATION_DEFAULT);
	}

	/**
	 * Starts the animation on the view, with the listener (may be null) and duration.
	 */
	protected static <T extends Animation> T animate(final View view, final Animation.AnimationListener listener, final T animation, final long duration) {
		animation.setDuration(duration);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
		return animation;
	}
}
