// Stand-in for Fabric (io.fabric.sdk.android.Fabric; not served by any registry here): starts the
// kits given, which here only means keeping them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric sInstance;

    private final List<Kit> aKits;

    private Fabric(List<Kit> kits) {
        aKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(Arrays.asList(kits));
        }
        return sInstance;
    }
}
