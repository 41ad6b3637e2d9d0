/*
 * Maps broadcast genres to colors loaded from resources. init fills an eleven-slot table once, and
 * both lookups read it. One lookup uses the lowest genre bit set on a broadcast, the other a
 * one-based genre id. Any miss yields transparent.
 */
package de.evlator.tele.ui

import android.content.Context
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import de.evlator.tele.broadcast.Broadcast
import de.jalvevia.R

object GenreColorHelper {
	/**
	 * Slot i belongs to genre bit 1 shl i and to genre id i + 1. Until init runs, every slot holds
	 * 0.
	 */
	private val GENRE_COLORS = IntArray(11)

	const val COLOR_TRANSPARENT = Color.TRANSPARENT

	fun init(context: Context) {
		val resources = context.resources
		GENRE_COLORS[0] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_films,
			null
		)
		GENRE_COLORS[1] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_series,
			null
		)
		GENRE_COLORS[2] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_sport,
			null
		)
		GENRE_COLORS[3] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_repo,
			null
		)
		GENRE_COLORS[4] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_docu,
			null
		)
		GENRE_COLORS[5] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_entertainment,
			null
		)
		GENRE_COLORS[6] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_erotic,
			null
		)
		GENRE_COLORS[7] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_music,
			null
		)
		GENRE_COLORS[8] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_kids,
			null
		)
		GENRE_COLORS[9] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_other,
			null
		)
		GENRE_COLORS[10] = ResourcesCompat.getColor(
			resources,
			R.color.genre_color_radio,
			null
		)
	}

	@ColorInt
	fun getGenreColor(
		broadcast: Broadcast
	): Int {
		val size = GENRE_COLORS.size
		// The lowest set bit wins: genres 0b1010 matches bit 1 first and returns the series color.
		for (i in 0..<size) {
			val value = 1 shl i
			if (broadcast.genres and value == value) {
				return GENRE_COLORS[i]
			}
		}
		return COLOR_TRANSPARENT
	}

	@ColorInt
	fun getGenreColor(genreId: Int): Int {
		// Ids run from 1 to 11, so 1 gives films and 11 gives radio, while 0 or 12 give
		// transparent.
		return if (genreId > 0 && GENRE_COLORS.size >= genreId) GENRE_COLORS[genreId - 1] else COLOR_TRANSPARENT
	}
}
