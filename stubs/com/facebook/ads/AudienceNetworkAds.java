/* Stand-in for Facebook Audience Network's set-up (not served from a registry; ads are not rebuilt): no separate ads process. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static boolean isInAdsProcess(Context context) {
        // Always false, even in Audience Network's process.
        return false;
    }

    public static void initialize(Context context) {
    }
}
