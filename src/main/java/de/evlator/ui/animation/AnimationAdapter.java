package de.evlator.ui.animation;

import android.view.animation.Animation;

/**
 * AnimationListener doing nothing, for listeners that need only some of its callbacks.
 */
public class AnimationAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(final Animation animation) {
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
	}
}
