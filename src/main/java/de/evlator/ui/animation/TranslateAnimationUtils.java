package de.evlator.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Translation helpers. Distances are in pixels relative to the view's current position. "Out"
 * moves end away from the origin, and "In" moves start away from it and end at 0.
 */
public class TranslateAnimationUtils extends AnimationUtils {

    /**
     * Only the MAP_TO_SCREEN bit of flags is read. Any other bits are ignored.
     */
    public final static int NONE = 0;

    public final static int MAP_TO_SCREEN = 0x1;
    public final static int DEFAULT = NONE;

    private TranslateAnimationUtils(){
        // Verhindert Instanz der Helperklasse.
    }

    /**
     * Berechnet die Breite des übergebenen Views
     *
     * @param view
     *      Das Objekt von welchem die Breite verwendet werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     *
     * @return
     *      Ermittelte Breite
     */
    private static int selectWidth(View view, int flags) {
        // A null view yields 0, so the resulting animation does not move.
        int w = 0;
        if (view != null) {
            // Adding the screen x position makes the distance reach the screen edge. For example,
            // a view at x=50 with width 200 gives 250, so a west move of 250 takes its right edge
            // to x=0.
            if ((flags & MAP_TO_SCREEN) != 0) {
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                w += pos[0];
            }
            // Before layout getWidth() is 0, so the measured width is used instead.
            if (view.getWidth() > 0) {
                w += view.getWidth();
            } else {
                w += view.getMeasuredWidth();
            }
        }
        return w;
    }

    /**
     * Berechnet die Höhe des übergebenen Views
     *
     * @param view
     *      Das Objekt von welchem die Höhe verwendet werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     *
     * @return
     *      Ermittelte Höhe
     */
    private static int selectHeight(View view, int flags) {
        // Same rules as selectWidth, applied on the vertical axis with the screen y position.
        int h = 0;
        if (view != null) {
            if ((flags & MAP_TO_SCREEN) != 0) {
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                h += pos[1];
            }
            // Falls back to the measured height when the view has not been laid out yet.
            if (view.getHeight() > 0) {
                h += view.getHeight();
            } else {
                h += view.getMeasuredHeight();
            }
        }
        return h;
    }

    /**
     * Es handelt sich um eine Alternativ-Methode!
     * <b>moveOutFromNorth</b> für
     * <b>moveOutToSouth</b>
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveOutFromNorth(View view, int flags, Animation.AnimationListener listener) {
        // Leaving over the north edge is the same motion as moving south.
        return moveOutToSouth(view, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode!
     * <b>moveOutFromEast</b> für
     * <b>moveOutToWest</b>
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveOutFromEast(View view, int flags, Animation.AnimationListener listener) {
        // Leaving over the east edge is the same motion as moving west.
        return moveOutToWest(view, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode!
     * <b>moveOutFromSouth</b> für
     * <b>moveOutToNorth</b>
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveOutFromSouth(View view, int flags, Animation.AnimationListener listener) {
        // Leaving over the south edge is the same motion as moving north.
        return moveOutToNorth(view, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode!
     * <b>moveOutFromWest</b> für
     * <b>moveOutToEast</b>
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveOutFromWest(View view, int flags, Animation.AnimationListener listener) {
        // Leaving over the west edge is the same motion as moving east.
        return moveOutToEast(view, flags, listener);
    }

    /**
     * Es wird der übergebene View in Richtung Norden verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveOutToNorth(View view, int flags, Animation.AnimationListener listener) {
        // A negative y delta moves up, and the view ends one full height above its origin.
        TranslateAnimation a = new TranslateAnimation(0, 0, 0, -selectHeight(view, flags));

        return animate(view, listener, a);
    }

    /**
     * Es wird der übergebene View in Richtung Osten verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveOutToEast(View view, int flags, Animation.AnimationListener listener) {
        // Positive x moves right, and the view ends one full width to the right.
        TranslateAnimation a = new TranslateAnimation(0, selectWidth(view, flags), 0, 0);

        return animate(view, listener, a);
    }

    /**
     * Es wird der übergebene View in Richtung Süden verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveOutToSouth(View view, int flags, Animation.AnimationListener listener) {
        // Positive y moves down, and the view ends one full height below its origin.
        TranslateAnimation a = new TranslateAnimation(0, 0, 0, selectHeight(view, flags));

        return animate(view, listener, a);
    }

    /**
     * Es wird der übergebene View in Richtung Westen verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveOutToWest(View view, int flags, Animation.AnimationListener listener) {
        // Negative x moves left, and the view ends one full width to the left.
        TranslateAnimation a = new TranslateAnimation(0, -selectWidth(view, flags), 0, 0);

        return animate(view, listener, a);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode!
     * <b>moveInFromNorth</b> für
     * <b>moveInToSouth</b>
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveInFromNorth(View view, int flags, Animation.AnimationListener listener) {
        // Arriving from the north means travelling south into place.
        return moveInToSouth(view, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode.
     * Es kann ein Offset von <b>moveInToSouth</b> angegeben werden.
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param offset
     *      Angabe des Offset im Bezug zum Ursprung
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveInFromNorth(View view, int offset, int flags, Animation.AnimationListener listener) {
        // The offset is forwarded unchanged and adds to the start distance above the origin.
        return moveInToSouth(view, offset, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode!
     * <b>moveInFromEast</b> für
     * <b>moveInToWest</b>
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveInFromEast(View view, int flags, Animation.AnimationListener listener) {
        // Arriving from the east means travelling west into place.
        return moveInToWest(view, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode!
     * <b>moveInFromSouth</b> für
     * <b>moveInToNorth</b>
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveInFromSouth(View view, int flags, Animation.AnimationListener listener) {
        // Arriving from the south means travelling north into place.
        return moveInToNorth(view, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode.
     * Es kann ein Offset von <b>moveInToNorth</b> angegeben werden.
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param offset
     *      Angabe des Offset im Bezug zum Ursprung
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveInFromSouth(View view, int offset, int flags, Animation.AnimationListener listener) {
        // The offset is forwarded unchanged and adds to the start distance below the origin.
        return moveInToNorth(view, offset, flags, listener);
    }

    /**
     * Es handelt sich um eine Alternativ-Methode.
     * <b>moveInToNorth</b> ohne Offset.
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     */
    public static TranslateAnimation moveInToNorth(View view, int flags, Animation.AnimationListener listener) {
        // An offset of 0 starts exactly one height below the origin.
        return moveInToNorth(view, 0, flags, listener);
    }

    /**
     * Es wird der übergebene View von der Startposition welche <x>Px unterhalb liegt
     * auf die Ursprungsposition verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param offset
     *      Angabe des Offset im Bezug zum Ursprung
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveInToNorth(View view, int offset, int flags, Animation.AnimationListener listener) {
        // Starts height + offset below the origin. For example, height 80 and offset 20 start
        // 100px down and slide up to 0. A negative offset shortens the distance.
        TranslateAnimation a = new TranslateAnimation(0, 0, selectHeight(view, flags) + offset, 0);

        return animate(view, listener, a);
    }

    /**
     * Es wird der übergebene View von der Startposition welche <x>Px links liegt
     * auf die Ursprungsposition verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveInToEast(View view, int flags, Animation.AnimationListener listener) {
        // Starts one width to the left and slides right into place.
        TranslateAnimation a = new TranslateAnimation(-selectWidth(view, flags), 0, 0, 0);

        return animate(view, listener, a);
    }

    /**
     * Es wird der übergebene View von der Startposition welche <x>Px oberhalb liegt
     * auf die Ursprungsposition verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveInToSouth(View view, int flags, Animation.AnimationListener listener) {
        // An offset of 0 starts exactly one height above the origin.
        return moveInToSouth(view, 0, flags, listener);
    }

    /**
     * Es wird der übergebene View von der Startposition welche <x>Px oberhalb liegt
     * auf die Ursprungsposition verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param offset
     *      Angabe des Offset im Bezug zum Ursprung
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveInToSouth(View view, int offset, int flags, Animation.AnimationListener listener) {
        // Both the height and the offset are negated. For example, height 80 and offset 20 start
        // 100px above the origin.
        TranslateAnimation a = new TranslateAnimation(0, 0, -selectHeight(view, flags) - offset, 0);

        return animate(view, listener, a);
    }

    /**
     * Es wird der übergebene View von der Startposition welche <x>Px rechts liegt
     * auf die Ursprungsposition verschoben
     *
     * @param view
     *      Das Objekt welches ggf. verschoben werden soll
     * @param flags
     *      Schalter für die Verarbeitung
     * @param listener
     *      Lister für die Animation
     *
     * @return
     *      Animations Objekt
     */
    public static TranslateAnimation moveInToWest(View view, int flags, Animation.AnimationListener listener) {
        // Starts one width to the right and slides left into place.
        TranslateAnimation a = new TranslateAnimation(selectWidth(view, flags), 0, 0, 0);

        return animate(view, listener, a);
    }
}
