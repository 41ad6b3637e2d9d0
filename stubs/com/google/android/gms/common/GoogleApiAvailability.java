// Stand-in for Google Play services (com.google.android.gms.common.GoogleApiAvailability; not
// served by any registry here): the client library version the old ad requests report.
package com.google.android.gms.common;

public class GoogleApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 11020000;
}
