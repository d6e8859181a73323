/* Stand-in for Google Mobile Ads' AdListener (not served from a registry; ads are not rebuilt). */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
