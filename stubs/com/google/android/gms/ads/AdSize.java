// Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (play-services-ads).
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;
    public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    int getWidthDp() {
        return mWidth;
    }

    /**
     * Always 50 dp here; the SDK picks by screen height.
     */
    int getHeightDp() {
        return mHeight == AUTO_HEIGHT ? 50 : mHeight;
    }
}
