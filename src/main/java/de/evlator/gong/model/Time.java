/*
 * Names time and day choices, each returning its fixed display label from toString; TIME_FORMAT
 * holds a time pattern string for formatting.
 */
package de.evlator.gong.model;

public enum Time {

    Now("Jetzt"),
    After("Gleich"),
    Soon("Gleich"),
    PrimeTime("20:15"),
    NightTime("22:00"),
    OtherTime("Andere Zeit"),
    Date("Datum"),
    OtherDateTime("Tag, Zeit"),
    Tomorrow("Morgen"),
    DayAfterTomorrow("Übermorgen"),
    Yesterday("Gestern"),
    Today("Heute"),
    OtherDate("Tag"),
    FullTime("ganztägig");

    public static final String TIME_FORMAT = "kk:mm";

    private String mText;

    Time(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }

}
