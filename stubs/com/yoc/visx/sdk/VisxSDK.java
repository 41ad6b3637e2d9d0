// Stand-in for the YOC VIS.X SDK's com.yoc.visx.sdk.VisxSDK (the SDK is not served by any registry
// here): the set-up call YocAdsProvider makes. Nothing is contacted.
package com.yoc.visx.sdk;

import android.content.Context;

public final class VisxSDK {
    private static String sConfigId;

    private VisxSDK() {
    }

    public static void initialize(Context context, String configId) {
        sConfigId = configId;
    }

    static boolean isInitialized() {
        return sConfigId != null;
    }
}
