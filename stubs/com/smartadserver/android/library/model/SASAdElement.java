// Stand-in for the Smart AdServer Android SDK
// (com.smartadserver.android.library.model.SASAdElement; not served by any registry here): a loaded
// ad, which this stand-in never delivers.
package com.smartadserver.android.library.model;

public class SASAdElement {
    private int aPortraitHeight;

    public int getPortraitHeight() {
        return aPortraitHeight;
    }
}
