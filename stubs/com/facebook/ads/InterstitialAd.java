/*
 * Stand-in for Facebook Audience Network's interstitial (not served from a registry; ads are
 * not rebuilt): a load completes on the main looper, a loaded ad turns invalid after an hour,
 * a show is dismissed at once.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class InterstitialAd implements Ad {
    private static final long VALID_MILLIS = 60 * 60 * 1000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AbstractAdListener listener = new AbstractAdListener() {
    };
    private long loadedAt = -1;

    /**
     * Both arguments are ignored.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(AbstractAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdLoaded() {
        return loadedAt >= 0;
    }

    public boolean isAdInvalidated() {
        return isAdLoaded() && SystemClock.elapsedRealtime() - loadedAt > VALID_MILLIS;
    }

    /**
     * Succeeds on the next main-looper turn every time; onError is never called, unlike the real
     * ad, which can fail.
     */
    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadedAt = SystemClock.elapsedRealtime();
                listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean show() {
        if (!isAdLoaded()) {
            return false;
        }
        loadedAt = -1;
        listener.onInterstitialDisplayed(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
        return true;
    }
}
