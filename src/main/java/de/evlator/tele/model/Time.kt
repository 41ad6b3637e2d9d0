/*
 * Enumerates time filters, each pairing a view id with a string resource, and finds an entry by
 * constant name, id or ordinal.
 */
package de.evlator.tele.model

import de.evlator.tele.app.ContextProvider
import de.jalvevia.R

enum class Time constructor(val id: Int, val textId: Int) {
    /**
     * None carries -1 as its id, so getTimeById(-1) returns None.
     */
    None(-1, R.string.timeNone),

    Now(R.id.timeNow, R.string.timeNow),
    After(R.id.timeAfter, R.string.timeAfter),
    Soon(R.id.timeSoon, R.string.timeSoon),

    PrimeTime(R.id.timePrimeTime, R.string.timePrimeTime),
    NightTime(R.id.timeNightTime, R.string.timeNightTime),
    OtherTime(R.id.timeOtherTime, R.string.timeOtherTime),
    Date(R.id.timeDate, R.string.timeDate),

    OtherDateTime(R.id.timeOtherDateTime, R.string.timeOtherDateTime),

    Tomorrow(R.id.timeTomorrow, R.string.timeTomorrow),
    DayAfterTomorrow(R.id.timeDayAfterTomorrow, R.string.timeDayAfterTomorrow),
    Yesterday(R.id.timeYesterday, R.string.timeYesterday),
    Today(R.id.timeToday, R.string.timeToday),
    OtherDate(R.id.timeOtherDate, R.string.timeOtherDate),

    FullTime(R.id.timeFullTime, R.string.timeFullTime),

    User(R.id.timeUser, R.string.timeUser);

    val text: String
        get() = ContextProvider.anyContext.getString(textId)

    /**
     * Gives the localized label, so getTimeByString needs name, not this output.
     */
    override fun toString(): String {
        return text
    }

    companion object {
        fun getTimeByString(name: String): Time? {
            for (time in entries) {
                if (time.name == name) {
                    return time
                }
            }

            return null
        }

        fun getTimeById(idToFind: Int): Time? {
            for (time in entries) {
                if (time.id == idToFind) {
                    return time
                }
            }

            return null
        }

        /**
         * No range check: ordinal 0 gives None, 1 gives Now, and a value outside the constant
         * count throws ArrayIndexOutOfBoundsException.
         */
        fun getTimeByOrdinal(ordinal: Int): Time {
            return values()[ordinal]
        }
    }
}
