// Stand-in for Google Play services (com.google.android.gms.ads.identifier.AdvertisingIdClient; not
// served by any registry here): the advertising id. There are no Play services here, so asking for
// it fails as it does on a device without them.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    public static final class Info {
        private final String aId;

        Info(String id) {
            aId = id;
        }

        public String getId() {
            return aId;
        }
    }
}
