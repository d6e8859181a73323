/* Stand-in for Google Mobile Ads' set-up call (not served from a registry; ads are not rebuilt). */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Ignores both arguments.
     */
    public static void initialize(Context context, String appId) {
    }
}
