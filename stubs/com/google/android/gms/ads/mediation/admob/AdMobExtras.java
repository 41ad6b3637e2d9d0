// Stand-in for Google Play services (com.google.android.gms.ads.mediation.admob.AdMobExtras; not
// served by any registry here): the extra key/value pairs of a publisher ad request.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public class AdMobExtras {
    private final Bundle aExtras;

    public AdMobExtras(Bundle extras) {
        aExtras = extras;
    }
}
