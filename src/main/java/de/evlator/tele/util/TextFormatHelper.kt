/*
 * Formats broadcast times as styled text: a relative or weekday day label, then an hour:minute
 * time tinted with a color span. The SpannableStringBuilder formatters share formatDay for the
 * label and one lazily created ColorSpan for the time. The CharArray variants instead write
 * letters and digits into fixed slots of a caller-supplied buffer.
 */
package de.evlator.tele.util

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateFormat

import androidx.core.content.ContextCompat

import de.evlator.tele.app.ContextProvider
import de.evlator.tele.model.Time
import de.evlator.text.style.ColorSpan
import de.jalvevia.R

import java.util.Calendar

object TextFormatHelper {
	private const val STRING_TIME_FORMAT_FORMAT_HOUR_MINUTES = "kk:mm"
	private const val STRING_DATE_FORMAT_DAY_MONTH = "d.M."
	/**
	 * Created on first use from the app-wide context, then reused for every styled result.
	 */
	private var dateSpanTime: Any? = null

	fun formatDateTime(
		timeInSeconds: Int,
		timeHint: Time? = null,
	): CharSequence {
		// Multiplying by the Long 1000L keeps the millisecond value from overflowing Int.
		val timeInMillis = timeInSeconds * 1000L
		val formatted = SpannableStringBuilder()
		formatDay(formatted, timeInMillis)

		val time = DateFormat.format(STRING_TIME_FORMAT_FORMAT_HOUR_MINUTES, timeInMillis)
		if (dateSpanTime == null) {
			dateSpanTime = ColorSpan(ContextCompat.getColor(ContextProvider.anyContext, R.color.red_variant_tele))
		}
		formatted.append(' ').append(time)
		// The span covers only the time appended last, starting at the length minus the time's
		// length.
		formatted.setSpan(dateSpanTime, formatted.length - time.length, formatted.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		return formatted
	}

	fun formatDate(timeInSeconds: Int): CharSequence {

		val formatted = SpannableStringBuilder()
		formatDay(formatted, timeInSeconds * 1000L)
		return formatted
	}

	fun formatDay(
		formatted: SpannableStringBuilder,
		timeInMillis: Long,
	) {
		val localTime = TimeUtil.localCalendarInstance
		val testTime = TimeUtil.localCalendarInstance
		testTime.timeInMillis = timeInMillis

		// Zero means today; -1 to 2 get relative German words, and any other difference gets the
		// weekday and date.
		val daysDiff = TimeUtil.daysDiff(localTime, testTime)

		when (daysDiff) {
			-1 -> formatted.append("Gestern")
			0 -> formatted.append("Heute")
			1 -> formatted.append("Morgen")
			2 -> formatted.append("\u00dcbermorgen")
			else -> {
				// Uses a short weekday name from the resource array, indexed by
				// TimeUtil.getDayOfWeekStartingMonday, plus day and month without leading zeros,
				// such as 5.3.
				val daysOfWeek = ContextProvider.anyContext.resources.getStringArray(R.array.dateDayShort)
				val dayString = daysOfWeek[TimeUtil.getDayOfWeekStartingMonday(timeInMillis)]
				val date = DateFormat.format(STRING_DATE_FORMAT_DAY_MONTH, testTime)
				formatted.append(dayString).append(' ').append(date)
			}
		}
	}

	fun formatSecondaryTitle(
		title: String?,
		time: String,
	): CharSequence {
		val formatted = SpannableStringBuilder()
		if (!title.isNullOrBlank()) {
			formatted.append(title)
		}
		if (time.isNotBlank()) {
			if (dateSpanTime == null) {
				dateSpanTime = ColorSpan(ContextCompat.getColor(ContextProvider.anyContext, R.color.red_variant_tele))
			}
			// The separating space is added only when a title comes before the time; a blank time
			// leaves just the title.
			if (formatted.isNotEmpty()) {
				formatted.append(' ')
			}
			formatted.append(time)
			formatted.setSpan(dateSpanTime, formatted.length - time.length, formatted.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		}
		return formatted
	}

	/**
	 * Writes into fixed slots: weekday letters at 0-1, day at 3-4, month at 6-7. Slots 2 and 5
	 * stay untouched for the caller's separators, so buf needs at least 8 chars; Thursday 7 March
	 * gives DO, 07, 03.
	 */
	fun formatDayDate(
		buf: CharArray,
		calendar: Calendar,
	) {
		when (calendar[Calendar.DAY_OF_WEEK]) {
			Calendar.MONDAY -> {
				buf[0] = 'M'
				buf[1] = 'O'
			}
			Calendar.TUESDAY -> {
				buf[0] = 'D'
				buf[1] = 'I'
			}
			Calendar.WEDNESDAY -> {
				buf[0] = 'M'
				buf[1] = 'I'
			}
			Calendar.THURSDAY -> {
				buf[0] = 'D'
				buf[1] = 'O'
			}
			Calendar.FRIDAY -> {
				buf[0] = 'F'
				buf[1] = 'R'
			}
			Calendar.SATURDAY -> {
				buf[0] = 'S'
				buf[1] = 'A'
			}
			Calendar.SUNDAY -> {
				buf[0] = 'S'
				buf[1] = 'O'
			}
		}
		val day = calendar[Calendar.DATE]
		buf[3] = ('0' + day / 10)
		buf[4] = ('0' + day % 10)

		// Calendar.MONTH counts from zero, hence the +1.
		val month = calendar[Calendar.MONTH] + 1
		buf[6] = ('0' + month / 10)
		buf[7] = ('0' + month % 10)
	}

	/**
	 * Fills hours at 0-1 and minutes at 3-4, leaving slot 2 for a separator; 9:05 writes 0,9 and
	 * 0,5.
	 */
	fun formatTime(
		buf: CharArray,
		calendar: Calendar,
	) {
		// %1$02d:%2$02d
		var hour = calendar[Calendar.HOUR_OF_DAY]
		buf[0] = ('0' + hour / 10)
		buf[1] = ('0' + hour % 10)

		hour = calendar[Calendar.MINUTE]
		buf[3] = ('0' + hour / 10)
		buf[4] = ('0' + hour % 10)
	}

	fun formatTime(timeInSeconds: Int): CharSequence {
		val formatted = SpannableStringBuilder()
		val time = DateFormat.format(STRING_TIME_FORMAT_FORMAT_HOUR_MINUTES, timeInSeconds * 1000L)
		if (dateSpanTime == null) {
			dateSpanTime = ColorSpan(ContextCompat.getColor(ContextProvider.anyContext, R.color.red_variant_tele))
		}
		formatted.append(time)
		formatted.setSpan(dateSpanTime, 0, formatted.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
		return formatted
	}
}
