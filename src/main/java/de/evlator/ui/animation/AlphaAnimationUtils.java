/*
 * Creates alpha animations for a view: fadeIn runs alpha from 0, fully transparent, to 1, fully
 * opaque, and fadeOut runs from 1 to 0. Each method hands the new animation, the view and the
 * listener to the inherited animate method and returns its result; the overloads without a
 * duration leave the timing to that call.
 */
package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaAnimationUtils extends AnimationUtils {

    /**
     * Private, so the helpers are reached only through the static methods.
     */
    private AlphaAnimationUtils(){
        // Verhindert Instanz der Helperklasse.
    }

    public static AlphaAnimation fadeIn(View view, Animation.AnimationListener listener, long duration) {
        AlphaAnimation a = new AlphaAnimation(0, 1);

        return animate(view, listener, a, duration);
    }

    public static AlphaAnimation fadeIn(View view, Animation.AnimationListener listener) {
        AlphaAnimation a = new AlphaAnimation(0, 1);

        return animate(view, listener, a);
    }

    public static AlphaAnimation fadeOut(View view, Animation.AnimationListener listener, long duration) {
        AlphaAnimation a = new AlphaAnimation(1, 0);

        return animate(view, listener, a, duration);
    }

    public static AlphaAnimation fadeOut(View view, Animation.AnimationListener listener) {
        AlphaAnimation a = new AlphaAnimation(1, 0);

        return animate(view, listener, a);
    }
}
