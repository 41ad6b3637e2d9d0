/*
 * Animates a view's layout width from fromWidth to toWidth by rewriting its LayoutParams each
 * frame. The object is its own listener: start resets the working width and direction, each frame
 * moves the width halfway to the target, and end writes the exact target. A listener set through
 * setAnimationListener gets each event afterwards.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class WidthAnimation extends Animation implements Animation.AnimationListener {

    private AnimationListener listener;

    private View view;

    private float fromWidth;
    private float toWidth;
    private int direction;
    private float stepWidth;

    private boolean ended = false;

    public WidthAnimation(ViewGroup view, float fromWidth, float toWidth) {
        this.view = view;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;

        // Takes the superclass listener slot, while callers' listeners go to the overridden
        // setAnimationListener, so this registration stays in place.
        super.setAnimationListener(this);
    }

    public void onAnimationEnd(Animation animation) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = (int)toWidth;
        view.setLayoutParams(layoutParams);
        ended = true;

        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
    }

    public void onAnimationRepeat(Animation animation) {
        if (listener != null) {
            listener.onAnimationRepeat(animation);
        }
    }

    public void onAnimationStart(Animation animation) {
        direction = fromWidth > toWidth ? -1 : 1;
        stepWidth = fromWidth;
        ended = false;

        if (listener != null) {
            listener.onAnimationStart(animation);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // interpolatedTime is not used: each frame halves the remaining gap, so 100 to 300 gives
        // 200, 250, 275 and 300 to 100 gives 200, 150, 125.
        float diff = (direction == -1 ? stepWidth - toWidth : toWidth - stepWidth) / 2;
        stepWidth += diff * direction;

        // Once onAnimationEnd has set the exact width, late frames leave the layout alone.
        if (!ended) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = (int)stepWidth;
            view.setLayoutParams(layoutParams);
        }
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }
}
