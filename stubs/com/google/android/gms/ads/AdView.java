// Stand-in for com.google.android.gms.ads.AdView of the Google Mobile Ads SDK (play-services-ads):
// the banner is a blank placeholder view of the banner's size; no ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#FFE0E0E0"));
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    /**
     * Only logs, even with no size or unit ID set, where the SDK's loadAd throws.
     */
    public void loadAd(AdRequest request) {
        Log.d(TAG, "banner placeholder loaded for " + mAdUnitId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int width = mAdSize.getWidthDp() == AdSize.FULL_WIDTH
                ? MeasureSpec.getSize(widthMeasureSpec)
                : resolveSize((int) (mAdSize.getWidthDp() * density), widthMeasureSpec);
        int height = resolveSize((int) (mAdSize.getHeightDp() * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
