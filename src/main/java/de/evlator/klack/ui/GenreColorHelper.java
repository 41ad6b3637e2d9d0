/*
 * Maps broadcast genres to display colors: init fills a static table with eleven color resources,
 * and both lookups read that table, returning transparent when nothing matches. init must run
 * before any lookup, since until then every table entry is zero.
 */
package de.evlator.klack.ui;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;

import de.evlator.gong.model.broadcast.BroadcastNG;
import de.jalvevia.R;

public class GenreColorHelper {
	
	public static int COLOR_TRANSPARENT = 0x00000000;
	/**
	 * Slot order fixes the genre meaning: slot i matches bit i of a genre mask and the 1-based
	 * genre number i + 1.
	 */
	private static final int[] GENRE_COLORS = new int[11];

	public static void init(@NonNull Context context) {
		Resources res = context.getResources();
		// A null theme resolves each color without theme attributes.
		final Resources.Theme theme = null;
		GENRE_COLORS[0] = ResourcesCompat.getColor(res, R.color.genre_color_films, theme);
		GENRE_COLORS[1] = ResourcesCompat.getColor(res, R.color.genre_color_series, theme);
		GENRE_COLORS[2] = ResourcesCompat.getColor(res, R.color.genre_color_sport, theme);
		GENRE_COLORS[3] = ResourcesCompat.getColor(res, R.color.genre_color_repo, theme);
		GENRE_COLORS[4] = ResourcesCompat.getColor(res, R.color.genre_color_docu, theme);
		GENRE_COLORS[5] = ResourcesCompat.getColor(res, R.color.genre_color_entertainment, theme);
		GENRE_COLORS[6] = ResourcesCompat.getColor(res, R.color.genre_color_erotic, theme);
		GENRE_COLORS[7] = ResourcesCompat.getColor(res, R.color.genre_color_music, theme);
		GENRE_COLORS[8] = ResourcesCompat.getColor(res, R.color.genre_color_kids, theme);
		GENRE_COLORS[9] = ResourcesCompat.getColor(res, R.color.genre_color_other, theme);
		GENRE_COLORS[10] = ResourcesCompat.getColor(res, R.color.genre_color_radio, theme);
	}


	// genres is a bit mask; the lowest set bit selects the color
	public static int getGenreColor(BroadcastNG broadcast) {
		final int count = GENRE_COLORS.length;
		for (int i = 0; i < count; i++) {
			// For genres 0b0110, bit 0 is clear and bit 1 is set, so this returns slot 1, the
			// series color.
			final int genre = 1 << i;
			if ((broadcast.genres & genre) == genre) return GENRE_COLORS[i];
		}
		return COLOR_TRANSPARENT;
	}


	// genre is a 1-based index into the color table
	public static int getGenreColor(int genre) {
		// For example, 3 gives slot 2 (sport), while 0 or 12 gives transparent.
		return genre > 0 && GENRE_COLORS.length >= genre ? GENRE_COLORS[genre - 1] : COLOR_TRANSPARENT;
	}

}
