// Stand-in for the YOC VIS.X SDK's com.yoc.visx.sdk.util.ad.AdSize (the SDK is not served by any
// registry here): the one size YocBannerContainer requests.
package com.yoc.visx.sdk.util.ad;

public enum AdSize {
    MEDIUM_RECTANGLE_300x250(300, 250);

    private final int aWidth;
    private final int aHeight;

    AdSize(int pWidth, int pHeight) {
        aWidth = pWidth;
        aHeight = pHeight;
    }

    public int getWidth() {
        return aWidth;
    }

    public int getHeight() {
        return aHeight;
    }
}
