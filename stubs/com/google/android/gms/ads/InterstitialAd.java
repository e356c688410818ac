// Stand-in for com.google.android.gms.ads.InterstitialAd of the Google Mobile Ads SDK (play-services-ads):
// loadAd reports onAdLoaded to the listener on the main thread; show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdListener mAdListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd " + mAdUnitId);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onAdLoaded " + mAdUnitId);
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        Log.d(TAG, "show " + mAdUnitId + " (nothing to show)");
    }
}
