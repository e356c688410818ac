/*
 * Shows the home screen's interstitial ad as soon as it finishes loading, by calling show on the
 * activity's shared interstitial field.
 */
package com.bellevo.spacemultiaccounts;

import com.google.android.gms.ads.AdListener;

class AdLoadListener extends AdListener {
    final HomeActivity homeActivity;


    AdLoadListener(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    @Override
    public void onAdLoaded() {

        this.homeActivity.mInterstitialAd.show();
    }
}
