/*
 * Builds placeholder drawables for broadcasts. Each is an empty cover with a second layer on top:
 * the icon of the broadcast's first known genre inset by 20dp, or a white-tinted no-genre icon.
 * Instances are kept per View in a weak map, while the base drawables and color filter are static
 * and loaded by the first constructor. Genre composites are cached per instance by genre id.
 * getDrawable passes the generic drawable to ImageHandler as the fallback for the remote image.
 */
package de.evlator.klack.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import de.evlator.gong.model.Genre;
import de.evlator.gong.model.ImageHandler;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.graphics.ScaleFitDrawable;
import de.evlator.klack.model.session.Session;
import de.evlator.ui.util.MetricUtil;
import de.evlator.util.Helper;
import de.evlator.util.ShortSparseArray;
import de.jalvevia.R;

import java.util.WeakHashMap;

public class BroadcastImageHandlerTablet {

	/**
	 * Weak keys let an entry go away once its View is collected.
	 */
	private static WeakHashMap<Object, BroadcastImageHandlerTablet> MAP = new WeakHashMap<Object, BroadcastImageHandlerTablet>();

	private static Drawable aEmptyImage;
	private static Drawable aNoGenreImage;
	private static ColorFilter aWhiteColorFilter;
	private ShortSparseArray<Drawable> aGenreDrawables;
	private Context aContext;

	/**
	 * Keyed by the View itself, but each instance holds only the application context.
	 */
	public static synchronized BroadcastImageHandlerTablet getInstance(final View aView) {
		BroadcastImageHandlerTablet aInstance = MAP.get(aView);
		if (aInstance == null) {
			MAP.put(aView, aInstance = new BroadcastImageHandlerTablet(aView.getContext()
					.getApplicationContext()));
		}
		return aInstance;
	}

	private BroadcastImageHandlerTablet(final Context aContext) {
		final Resources aResources = aContext.getResources();

		// Loaded once for all instances. Each layer is later made with newDrawable from the
		// constant state, so it has its own drawable.
		if (aEmptyImage == null)
			aEmptyImage = ResourcesCompat.getDrawable(aResources,
					R.drawable.broadcast_details_empty_cover, null);
		if (aNoGenreImage == null)
			aNoGenreImage = ResourcesCompat.getDrawable(aResources, R.drawable.ic_no_genre, null);
		if (aWhiteColorFilter == null) {
			// -1 is the color 0xFFFFFFFF, opaque white. SRC_IN paints the icon's pixels white and
			// keeps their alpha.
			aWhiteColorFilter = new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN);
		}

		this.aContext = aContext;
	}

	public Drawable getGenericDrawable(final BroadcastNG aBroadcast) {
		final Resources aResources = aContext.getResources();
		Drawable aGenreDrawable = null;
		if (aBroadcast.genres != 0) {
			final AbstractSession aSession = Session.getInstance();
			Genre aGenre = null;
			int i = 1;

			// use the first genre set in the bit mask that the session knows
			for (; i < 33; i++) {
				// Bit i-1 stands for genre id i, covering ids 1 to 32. For example, genres 0b1010
				// sets bits 1 and 3, meaning ids 2 and 4, and the first id the session knows wins.
				if ((aBroadcast.genres & (1 << (i - 1))) != 0
						&& (aGenre = aSession.getGenre((short) i)) != null) {
					// A cached composite is returned as the same drawable object on every call.
					if (aGenreDrawables != null && aGenreDrawables.indexOfKey((short) i) >= 0) {
						aGenreDrawable = aGenreDrawables.get((short) i);
					}
					break;
				}
			}
			// When no genre is known, aGenre stays null and the uncached default below is used.
			if (aGenre != null && aGenreDrawable == null) {
				if (aGenreDrawables == null) {
					aGenreDrawables = new ShortSparseArray<Drawable>();
				}
				aGenreDrawable = aGenre.getDrawable(aContext, 1);
				if (aGenreDrawable != null) {
					aGenreDrawables.put(
							(short) i,
							aGenreDrawable = new LayerDrawable(new Drawable[] {
									aEmptyImage.getConstantState().newDrawable(aResources),
									new InsetDrawable(new ScaleFitDrawable(aGenreDrawable, false, 0),
									MetricUtil.dpToPx(20, aContext)) }));
				} else {
					// A known genre without an icon is cached under its id with the no-genre
					// composite.
					final Drawable aNoGenre = new ScaleFitDrawable(aNoGenreImage.getConstantState()
							.newDrawable(aResources), false, MetricUtil.dpToPx(20, aContext));
					aNoGenre.setColorFilter(aWhiteColorFilter);
					aGenreDrawables.put(
							(short) i,
							aGenreDrawable = new LayerDrawable(new Drawable[] {
									aEmptyImage.getConstantState().newDrawable(aResources), aNoGenre }));
				}
			}
		}
		// The default composite is not cached and is built anew on each call.
		if (aGenreDrawable == null) {
			Drawable aNoGenre = new ScaleFitDrawable(aNoGenreImage.getConstantState().newDrawable(
					aResources), false, MetricUtil.dpToPx(20, aContext));
			aNoGenre.setColorFilter(aWhiteColorFilter);
			aGenreDrawable = new LayerDrawable(new Drawable[] {
					aEmptyImage.getConstantState().newDrawable(aResources),
					aNoGenre });
		}
		return aGenreDrawable;
	}

	public Drawable getPlaceholderDrawable() {
		final Resources aResources = aContext.getResources();
		final Drawable aNoGenreDrawable = new ScaleFitDrawable(aNoGenreImage.getConstantState()
				.newDrawable(aResources), false, MetricUtil.dpToPx(20, aContext));

		aNoGenreDrawable.setColorFilter(aWhiteColorFilter);
		return new LayerDrawable(new Drawable[] {
				aEmptyImage.getConstantState().newDrawable(aResources), aNoGenreDrawable });
	}

	public Drawable getDrawable(final BroadcastNG aBroadcast, final boolean adjustRatio,
			final boolean aHighRes) {
		final Drawable aGeneric = getGenericDrawable(aBroadcast);

		// High resolution prefers imageDetail over image through selectNotNull; otherwise only
		// image is passed on.
		if (aBroadcast.image != null || aBroadcast.imageDetail != null) {
			if (aHighRes) {
				return ImageHandler.getInstance(aContext).getDrawable(
						Helper.selectNotNull(new String[] { aBroadcast.imageDetail, aBroadcast.image }),
						adjustRatio, aGeneric);
			}
			return ImageHandler.getInstance(aContext).getDrawable(aBroadcast.image, adjustRatio,
					aGeneric);
		}
		return aGeneric;
	}
}
