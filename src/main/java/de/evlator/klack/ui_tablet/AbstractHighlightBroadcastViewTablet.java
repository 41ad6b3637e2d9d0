/*
 * Highlight variant of the tablet broadcast view. Its only tile overlay is a selector that shows a
 * focus border. Marker invalidation and scrolling to a time do nothing in this variant.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.util.Helper;

abstract public class AbstractHighlightBroadcastViewTablet extends AbstractBroadcastViewTablet {

    protected int aPadText;
	/**
	 * Starts with an empty shared array, so no channel is filtered by default.
	 */
	protected short[] aFilterChannels = Helper.EMPTY_SHORT_ARRAY;
	protected boolean aFilterChannelsEnabled;
    /**
     * Black with alpha 0xcc, about 80% opacity.
     */
    protected Drawable aElementForeground = new ColorDrawable(0xcc000000);

    public AbstractHighlightBroadcastViewTablet(final Context context) {
        this(context, null);
    }

    public AbstractHighlightBroadcastViewTablet(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public AbstractHighlightBroadcastViewTablet(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean createDrawables() {
        // The selector is built only when TABLET is set and the API level is above Honeycomb;
        // otherwise false is returned and aTileOverlay is left untouched.
        if (TABLET && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            StateListDrawable lSelector = new StateListDrawable();
            Drawable lFocusedOverlay = createBorderDrawable(aColorTileFocused, aColorTileFocused);
            // Both focused states share one border overlay; states not added match nothing, so the
            // overlay shows only while a tile has focus.
            lSelector.addState(FOCUSED_SELECTED_STATE_SET, lFocusedOverlay);
            lSelector.addState(FOCUSED_STATE_SET, lFocusedOverlay);
            aTileOverlay = lSelector;
            return true;
        }

        return false;
    }

	@Override
	protected void invalidate(BroadcastMarker aBroadcastMarker) {
		// NO OP
	}

	@Override
	protected void doScrollToTime(int aTime, boolean aAnimation) {
		// NO OP
	}
}
