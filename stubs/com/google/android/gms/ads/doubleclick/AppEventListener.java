// Stand-in for Google Play services (com.google.android.gms.ads.doubleclick.AppEventListener; not
// served by any registry here): app events sent by a DFP creative.
package com.google.android.gms.ads.doubleclick;

public interface AppEventListener {
    void onAppEvent(String name, String data);
}
