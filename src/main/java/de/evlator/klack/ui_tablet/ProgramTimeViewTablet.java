/*
 * Draws the header strip above the program grid: a formatted day and time label on the left,
 * extended with the genre name for genre data, and a second "Danach" label at a center column when
 * there is no data or current/next data. The strip never scrolls in either direction.
 */
package de.evlator.klack.ui_tablet;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;

import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.Genre;
import de.evlator.klack.model.session.Session;
import de.evlator.util.CalendarUtil;

public class ProgramTimeViewTablet extends AbstractTimeViewTablet {

	/**
	 * Width of one image column, 160 dp in pixels.
	 */
	private int aImageWidth = Math.round(160 * getResources().getDisplayMetrics().density);

	public ProgramTimeViewTablet(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgramTimeViewTablet(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		if (aGlobalScaleAware) {
			updateGlobalScaledValues();
		} else {
			setGlobalParams(context, false);
		}
	}

	@Override
	public void scrollTo(final int x, final int y) {
		// Both coordinates are forced to zero whatever is asked.
		super.scrollTo(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		final int time = getDate();
		// e.g. width 1000, shift 40 and a 320 px image in landscape (counted twice) give (1000 -
		// 40 - 640) / 2 + 320 = 480.
		final int center = (getWidth() - aShiftLeft - aImageWidth * (landscape ? 2 : 1)) / 2 + aImageWidth;

		String timeString = CalendarUtil.formatDayTimeSelection(getContext(), time, aTimeHint);

		if (aData != null && aData.type == BroadcastDataNG.TYPE_BROADCAST_GENRE) {
			final Genre genre = Session.getInstance().getGenre(aData.genre);
			if (genre != null) {
				// Genre name joined with a dot separator.
				timeString += " \u22C5 " + genre.getName();
			}
		}
		aTextPaint.getTextBounds(timeString, 0, timeString.length(), aTextBounds);
		// Subtracting the bounds' left makes the glyphs start exactly at aShiftLeft, and
		// subtracting the bounds' top turns a vertically centered box into the baseline.
		canvas.drawText(timeString, aShiftLeft - aTextBounds.left, (getHeight() - aTextBounds.height()) / 2f - aTextBounds.top, aTextPaint);

		if (aData == null || aData.type == BroadcastDataNG.TYPE_CURRENT_NEXT) {
			final String next = "Danach";
			aTextPaint.getTextBounds(next, 0, next.length(), aTextBounds);
			canvas.drawText(next, aShiftLeft - aTextBounds.left + center, (getHeight() - aTextBounds.height()) / 2f - aTextBounds.top, aTextPaint);
		}
	}


	@Override
	protected void updateGlobalScaledValues() {
		super.updateGlobalScaledValues();

		setGlobalParams(getContext(), true);
	}

	@Override
	protected int getScrollMaxX() {
		return 0;
	}

	@Override
	protected int getScrollMaxY() {
		return 0;
	}

}
