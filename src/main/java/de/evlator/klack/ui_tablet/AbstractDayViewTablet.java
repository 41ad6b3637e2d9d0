/*
 * Base view for a tablet day grid. It reads a column width and a row height from attributes, holds
 * the broadcast data and reports its row count. It implements the broadcast data listener with
 * empty callbacks for subclasses to override. setData hands data that has already made progress
 * straight to onBroadcastDataUpdate.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.BoringLayout;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.gong.ui.ScrollBuddyLayout;
import de.evlator.tele.ui.text.EmptyLayout;
import de.evlator.ui.util.AttributeSetHelper;

public abstract class AbstractDayViewTablet extends ScrollBuddyLayout implements IBroadcastDataNGListener {

	protected Rect aRect = new Rect();
	/**
	 * Shared empty layout instance reused instead of creating a layout for blank text.
	 */
	protected final BoringLayout aDummyLayout = EmptyLayout.INSTANCE;
	protected int aColumnWidth;
	protected int aRowHeight;
	protected BroadcastDataNG aData;

    public AbstractDayViewTablet(final Context context) {
        this(context, null);
    }

    public AbstractDayViewTablet(final Context context, final AttributeSet attrs) {
        // The scroll view style from the platform serves as the default style.
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

	public AbstractDayViewTablet(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            AttributeSetHelper lAttrHelper = new AttributeSetHelper(android.R.attr.layout_width, android.R.attr.rowHeight);
            final TypedArray a = lAttrHelper.obtainStyledAttributes(getContext(), attrs);

            // Column width comes from layout_width when it is a dimension. Both sizes stay 0 when
            // the attribute is absent or no attribute set is given.
            final TypedValue lWidth = a.peekValue(lAttrHelper.indexOf(android.R.attr.layout_width));
            // layout_width can also be a flag such as match_parent, so it is used as the column
            // width only when it holds a dimension.
            aColumnWidth = lWidth != null && lWidth.type == TypedValue.TYPE_DIMENSION
                ? Math.round(a.getDimension(lAttrHelper.indexOf(android.R.attr.layout_width), 0)) : 0;
            aRowHeight = Math.round(a.getDimension(lAttrHelper.indexOf(android.R.attr.rowHeight), 0));

            a.recycle();

            // ViewGroups skip onDraw by default; this enables drawing, but only when attributes
            // are given.
            setWillNotDraw(false);
        }
    }

	/**
	 * Without data the grid has no rows.
	 */
	protected int getItemCount() {
		if (aData != null) {
			return aData.rows.length;
		}

		return 0;
	}

	public void setData(final BroadcastDataNG aData) {
		if (this.aData != aData) {
			this.aData = aData;
			
			// When data already reports progress through done above zero, the update callback runs
			// at once, so a subclass override can show the rows without waiting for the next
			// notification.
			if (aData.done > 0) {
				onBroadcastDataUpdate(aData);
			}

			requestLayout();
		}
	}

	/**
	 * The listener callbacks are empty here; subclasses override the ones they need.
	 */
	@Override
	public void onBroadcastDataStart(BroadcastDataNG aData) {
		// NO OP
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG aData) {
		// NO OP
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG aData) {
		// NO OP
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG aData, final String aError) {
		// NO OP
	}

}
