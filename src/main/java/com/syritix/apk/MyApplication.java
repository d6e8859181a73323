/*
 * Application class that, when the process is created, starts Firebase and Crashlytics and then
 * preloads two interstitial ads, one from the Google Mobile Ads library and one from the Facebook
 * Audience Network library. Each ad object is created on its first load, and its listener requests
 * a new ad after the previous one closes or is dismissed, so one is usually ready.
 * showInterstitial tries the Google ad first and falls back to the Facebook one. Every load and
 * show is gated by Utility.shouldShowAds.
 */
package com.syritix.apk;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.syritix.apk.common.Utility;
import com.syritix.apk.share.R;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;
    private InterstitialAd facebookInterstitial;
    /**
     * Counts consecutive Facebook load errors; onAdLoaded resets it to 0.
     */
    private short facebookReloadTries;
    public String appTag;
    public boolean appsChanged;

    /**
     * Public flags for other code to read; this class only ever sets them to true.
     */
    public boolean googleAdClosed = false;
    public boolean googleAdLoaded = false;

    /**
     * Takes the ad unit id from resources. Its listener sets googleAdLoaded when an ad loads, and
     * on close sets googleAdClosed and requests the next ad.
     */
    private com.google.android.gms.ads.InterstitialAd createGoogleInterstitial() {
        com.google.android.gms.ads.InterstitialAd mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                googleAdLoaded = true;
                Utility.logError("MyApplication", "mInterstitialAd Google onAdLoaded addLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Utility.logError("MyApplication", "mInterstitialAd Google onAdFailedToLoad mInterstitialAd error " + errorCode);
            }

            @Override
            public void onAdClosed() {
                googleAdClosed = true;
                Utility.logDebug("MyApplication", "mInterstitialAd Google onAdClosed addClosed");
                loadGoogleInterstitial();
            }
        });
        return mInterstitialAd;
    }

    private void loadGoogleInterstitial() {
        if (Utility.shouldShowAds(this)) {
            if (googleInterstitial == null) {
                googleInterstitial = createGoogleInterstitial();
            }
            // Skips the request while one is still pending or an ad is already loaded, so there is
            // never more than one request in flight.
            if (!googleInterstitial.isLoading() && !googleInterstitial.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                googleInterstitial.loadAd(adRequest);
            }
        }
    }

    /**
     * Creates the Facebook interstitial and its listener on the first call; later calls only
     * request an ad when none is loaded.
     */
    private void loadFacebookInterstitial() {
        if (Utility.shouldShowAds(this)) {
            if (facebookInterstitial == null) {
                facebookInterstitial = new InterstitialAd(this, getString(R.string.facebook_adv_sdk_key));
                facebookInterstitial.setAdListener(new AbstractAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        loadFacebookInterstitial();
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        facebookReloadTries++;
                        // Errors 1 to 4 each trigger an immediate reload. From the fifth on, no
                        // reload is made until onAdLoaded resets the count.
                        if (facebookReloadTries < 5) {
                            loadFacebookInterstitial();
                        }
                        Utility.logError("MyApplication", "Interstitial Facebook onError " + adError.getErrorMessage() + ", numOfReloadTry " + facebookReloadTries);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        facebookReloadTries = 0;
                        Utility.logError("MyApplication", "Interstitial Facebook onAdLoaded ");
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        Utility.logDebug("MyApplication", "Interstitial Facebook onLoggingImpression ");
                    }
                });
            }

            if (!facebookInterstitial.isAdLoaded()) {
                facebookInterstitial.loadAd();
            }
        }
    }

    /**
     * Returns true only when show() reports success. An invalidated ad is reloaded instead, and
     * the method returns false.
     */
    private boolean showFacebookInterstitial() {
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            if (!facebookInterstitial.isAdInvalidated()) {
                return facebookInterstitial.show();
            } else {
                try {
                    facebookInterstitial.loadAd();
                } catch (Throwable e) {
                    Utility.logErrorWithException("MyApplication", "Interstitial showFacebookAds " + e.getMessage(), e);
                }
            }
        }
        return false;
    }

    public void initAds() {
        if (Utility.shouldShowAds(this)) {
            MobileAds.initialize(this, getString(R.string.ad_app_id));
            loadGoogleInterstitial();

            // Inside the Audience Network's own ad process it returns early, so the Facebook setup
            // and load run only in the other process.
            if (AudienceNetworkAds.isInAdsProcess(this)) {
                return;
            }
            AudienceNetworkAds.initialize(this);
            loadFacebookInterstitial();
        }
    }

    /**
     * True when either ad reports loaded; the Facebook ad's invalidation is not checked here.
     */
    public boolean hasLoadedInterstitial() {
        return (googleInterstitial != null && googleInterstitial.isLoaded()) || (facebookInterstitial != null && facebookInterstitial.isAdLoaded());
    }

    /**
     * Exceptions are logged and reported but not rethrown, so a caller such as finishWithAd still
     * goes on to finish().
     */
    public void showInterstitial() {
        if (Utility.shouldShowAds(this)) {
            try {
                if (googleInterstitial != null && googleInterstitial.isLoaded()) {
                    googleInterstitial.show();
                    Utility.logDebug("MyApplication", "mInterstitialAd showInterstitial");
                } else {
                    if (!showFacebookInterstitial()) {
                        Utility.logError("MyApplication", "Interstitial showInterstitial Google or Facebook ad not loaded");
                    }
                }
            } catch (Exception e) {
                Utility.logErrorWithException("MyApplication", "showInterstitial " + e.getMessage(), e);
                Utility.reportError("MyApplication", "showInterstitial " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseApp.initializeApp(this);
        Fabric.with(this, new Crashlytics());

        // Application.onCreate runs before any activity, so ads start preloading before the first
        // screen appears.
        initAds();
    }
}
