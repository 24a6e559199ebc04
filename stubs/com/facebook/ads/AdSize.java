// Stand-in: part of a plain replacement for the Facebook Audience Network SDK (see Ad.java).
package com.facebook.ads;

/** A banner's height in dp; the width is the layout's. */
public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
