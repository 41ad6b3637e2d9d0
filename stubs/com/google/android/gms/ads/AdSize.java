// Stand-in for Google Play services (com.google.android.gms.ads.AdSize; not served by any registry
// here): a banner size in dp.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int aWidth;
    private final int aHeight;

    public AdSize(int width, int height) {
        aWidth = width;
        aHeight = height;
    }
}
