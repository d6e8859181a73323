/* Stand-in for Facebook Audience Network's banner (not served from a registry; ads are not rebuilt): an empty view. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    /**
     * Does nothing: no banner ever loads.
     */
    public void loadAd() {
    }
}
