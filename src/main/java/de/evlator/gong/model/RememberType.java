/*
 * Lists the choices for remembering an item, each with a string resource, a fixed fallback text, a
 * remember flag and a notification lead time in minutes, where -1 means no notification. toString
 * prefers the localized resource once setContext has stored a context. The static finders map
 * minutes or the fallback text back to a constant.
 */
package de.evlator.gong.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import de.evlator.teleepg.base.R;

public enum RememberType {
    // Note: Values of mMinute sorted in ascending order.
    DontRemember(R.string.textDontRemember, "nicht merken", false, -1),
    RememberWithoutNotificaton(R.string.textRememberWithoutNotificaton, "ohne Erinnerung", true, -1),
    RememberWithNotificationAtBegin(R.string.textRememberWithNotificationAtBegin, "Erinnerung bei Beginn", true, 0),
    RememberWithNotification5MinutesBeforeBegin(R.string.textRememberWithNotification5MinutesBeforeBegin, "5 min vorher", true, 5),
    RememberWithNotification15minutesBeforeBegin(R.string.textRememberWithNotification15minutesBeforeBegin, "15 min vorher", true, 15),
    RememberWithNotification30MinutesBeforeBegin(R.string.textRememberWithNotification30MinutesBeforeBegin, "30 min vorher", true, 30),
    RememberWithNotification60MinutesBeforeBegin(R.string.textRememberWithNotification60MinutesBeforeBegin, "1 Stunde vorher", true, 60),
    RememberWithNotification24HoursBeforeBegin(R.string.textRememberWithNotification24HoursBeforeBegin, "24 Stunden vorher", true, 60 * 24);

    @StringRes
    private final int mTextRes;
    private static Context aContext;

    private final String mText;
    private final boolean mRemember;
    private final int mMinutes; // In Minuten

    RememberType(@StringRes int textRes, String text, boolean remember, int minutes) {
        mTextRes = textRes;
        mText = text;
        mRemember = remember;
        mMinutes = minutes;
    }

    public boolean remember() {
        return mRemember;
    }

    /**
     * True when a lead time is set, e.g. 0 for at the start or 1440 for 24 hours ahead;
     * DontRemember and RememberWithoutNotificaton both hold -1.
     */
    public boolean alert() {
        return mMinutes != -1;
    }

    public int minutes() {
        return mMinutes;
    }

    @Override
    public String toString() {
        if (mTextRes != 0 && aContext != null) {
            return aContext.getString(mTextRes);
        }
        return mText;
    }

    @NonNull
    public static RememberType valueByMinutes(int minutes) {
        return valueByMinutes(minutes, RememberWithoutNotificaton);
    }

    @NonNull
    public static RememberType valueByMinutes(int minutes, RememberType defaultType) {
        for (RememberType type : values()) {
            if (type.mRemember && type.mMinutes == minutes) {
                return type;
            }
        }

        return defaultType;
    }

    @NonNull
    public static RememberType valueByText(String text) {
        // Compares against the fixed fallback text, not the localized one; an unmatched or null
        // text gives RememberWithoutNotificaton.
        for (RememberType type : values()) {
            if (type.mText.equals(text)) {
                return type;
            }
        }

        return RememberWithoutNotificaton;
    }

    public static void setContext(Context context) {
        // Only the application context is kept in this static field, which all constants share;
        // null clears it, and toString then falls back to the fixed text.
        aContext = (context != null) ? context.getApplicationContext() : context;
    }
}
