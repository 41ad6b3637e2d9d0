/*
 * Enumerates the ways a broadcast can be remembered, each with a view id, a string resource, a
 * fixed German label, a remember flag and a lead time in minutes. The companion lookups map a
 * stored minute count, a label or a view id back to a constant, falling back to a default when
 * nothing matches. toString shows the localized text.
 */
package de.evlator.tele.organizer

import de.evlator.tele.app.ContextProvider
import de.jalvevia.R

/**
 * remember and minutes are plain constructor parameters copied into properties by the init block;
 * the lookups return the first match, so ids and texts should stay distinct per constant.
 */
enum class RememberType constructor(internal val id: Int, private val textRes: Int, internal val text: String, remember: Boolean, minutes: Int) {
    DontRemember(R.id.remember_type_none, R.string.remember_type_text_dont_remember, "nicht merken", false, -1),

    RememberWithoutNotification(R.id.remember_type_no_alarm, R.string.remember_type_text_remember_without_notification, "ohne Erinnerung", true, -1),

    RememberWithNotificationAtBegin(R.id.remember_type_alarm_at_begin, R.string.remember_type_text_remember_with_notification_at_begin, "Erinnerung bei Beginn", true, 0),

    RememberWithNotification5MinutesBeforeBegin(R.id.remember_type_alarm_before_5_min, R.string.remember_type_text_remember_with_notification_5_minutes_before_begin, "5 min vorher", true, 5),

    RememberWithNotification15minutesBeforeBegin(R.id.remember_type_alarm_before_15_min, R.string.remember_type_text_remember_with_notification_15_minutes_before_begin, "15 min vorher", true, 15),

    RememberWithNotification30MinutesBeforeBegin(R.id.remember_type_alarm_before_30_min, R.string.remember_type_text_remember_with_notification_30_minutes_before_begin, "30 min vorher", true, 30),

    RememberWithNotification60MinutesBeforeBegin(R.id.remember_type_alarm_before_60_min, R.string.remember_type_text_remember_with_notification_60_minutes_before_begin, "1 Stunde vorher", true, 60),

    RememberWithNotification24HoursBeforeBegin(R.id.remember_type_alarm_before_24_hour, R.string.remember_type_text_remember_with_notification_24_hours_before_begin, "24 Stunden vorher", true, 1440);

    internal val remember: Boolean

    val minutes: Int

    /**
     * Any lead time other than -1 counts as an alert, so 0 (at begin) alerts too; only
     * DontRemember and RememberWithoutNotification have none.
     */
    val alert: Boolean
        get() = minutes != -1

    override fun toString(): String {
        // Uses the fixed text only when textRes is 0; otherwise a context from ContextProvider is
        // needed.
        return if (textRes != 0) ContextProvider.anyContext.getString(textRes) else text
    }

    companion object {
        fun valueByMinutes(minutes: Int, valueIfNotFound: RememberType = RememberType.RememberWithoutNotification): RememberType {
            // Constants with remember false are skipped, so -1 yields RememberWithoutNotification,
            // not DontRemember; 1440 gives the 24-hour choice, 10 gives the default.
            for (type in RememberType.values()) if (type.remember && type.minutes == minutes) return type
            return valueIfNotFound
        }

        fun valueByText(text: String, valueIfNotFound: RememberType = RememberType.RememberWithoutNotification): RememberType {
            for (type in RememberType.values()) if (type.text == text) return type
            return valueIfNotFound
        }

        fun valueById(id: Int, valueIfNotFound: RememberType = RememberType.RememberWithoutNotification): RememberType {
            for (type in RememberType.values()) if (type.id == id) return type
            return valueIfNotFound
        }
    }

    /**
     * Konstruktor zur Definition der [values].
     *
     * @param id
     * ID
     * @param text
     * Anzeigetext
     * @param remember
     * Markierungs-Flag
     * @param minutes
     * Minuten vor Sendungsbeginn
     */
    init {
        this.remember = remember
        this.minutes = minutes
    }
}
