/* Stand-in for Google Mobile Ads' AdListener (not served from a registry; ads are not rebuilt). */
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Loaded. */
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    /** Closed. */
    public void c() {
    }
}
