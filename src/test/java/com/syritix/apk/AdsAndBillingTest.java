/*
 * Robolectric tests that start MainActivity through Apps.startList. They check ads, purchases and
 * interstitials through the saved premium flag, toasts, dialog tags, started activities and the
 * FirebaseDatabase values map. BillingClient's recorded purchases and flowAnswer are static, so
 * noPurchases resets both before each test.
 */
package com.syritix.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.database.FirebaseDatabase;
import com.syritix.apk.common.Utility;
import com.syritix.apk.share.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {
    /**
     * The JSON purchase used by the purchase tests; its orderId appears in the expected database
     * key.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1234-5678\",\"productId\":\"remove_ads\",\"purchaseToken\":\"token-1\"}";

    /** The billing stand-in keeps its purchases across tests: give them back and detach. */
    @Before
    public void noPurchases() {
        // A client with no purchase listener, used only to consume the purchases recorded by
        // earlier tests; the empty callback ignores each result.
        BillingClient detached = new BillingClient(null);
        for (Purchase purchase : BillingClient.queryPurchases()) {
            detached.consume(purchase.c(), code -> { });
        }
        // Each test starts with flows answering USER_CANCELED unless it sets another answer.
        BillingClient.flowAnswer = BillingClient.USER_CANCELED;
    }

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static boolean dialogShown(MainActivity activity, int requestCode) {
        // Advances the main looper by 1.5 s, so tasks posted within that delay run before the
        // fragment lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Dialogs are found by the "alert" + requestCode tag that Utility.showAlertDialog gives
        // them.
        return activity.getSupportFragmentManager().findFragmentByTag("alert" + requestCode) != null;
    }

    @Test
    public void newUserSeesGoogleAndFacebookBanners() throws Exception {
        MainActivity activity = Apps.startList().get();
        // A free user gets a visible Google banner, a Facebook AdView as the first child of the
        // Facebook banner layout, and the appTag "remove_ads".
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_view).getVisibility());
        ViewGroup facebook = (ViewGroup) activity.findViewById(R.id.facebook_banner_layout);
        assertTrue(facebook.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals("remove_ads", ((MyApplication) activity.getApplication()).appTag);
    }

    @Test
    public void purchaseFlowEndsUnpaidInCancelOrDeclineDialog() throws Exception {
        MainActivity activity = Apps.startList().get();
        // Picking nav_purchase shows dialog 127, and confirming it leads to dialog 126 while the
        // premium flag stays unset.
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_purchase));
        assertTrue(dialogShown(activity, 127));
        // Set after the first dialog appears, so only the flow started by the positive click gets
        // this answer.
        BillingClient.flowAnswer = 6;
        Apps.clickPositive(activity, 127);
        assertTrue(dialogShown(activity, 126));
        assertTrue(Utility.shouldShowAds(activity));
    }

    @Test
    public void recordedPurchaseMakesUserPremiumAndConsumeUndoesIt() throws Exception {
        MainActivity activity = Apps.startList().get();
        BillingClient.recordPurchase(new Purchase(PURCHASE));
        // Once the purchase is recorded, the premium flag is set, the database holds the purchase,
        // a toast confirms it and MainActivity restarts.
        assertFalse(Utility.shouldShowAds(activity));
        // The stored value is the string e() gives with "acknowledged":true added before the
        // closing brace, stored under the order id with its dot turned into an underscore.
        assertEquals(new Purchase(PURCHASE).e().replace("}", ",\"acknowledged\":true}"),
                FirebaseDatabase.getInstance().values.get("www_user_payments/GPA_1234-5678"));
        assertEquals(activity.getString(R.string.applying_purchase), ShadowToast.getTextOfLatestToast());
        // The restart is checked through the next activity started from the first instance.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // A fresh MainActivity started while premium has no Facebook banner layout and a hidden
        // Google banner.
        MainActivity premium = Apps.startList().get();
        assertNull(premium.findViewById(R.id.facebook_banner_layout));
        assertEquals(View.GONE, premium.findViewById(R.id.ad_view).getVisibility());

        // Consuming through the first activity's drawer clears the premium flag and leaves no
        // recorded purchases.
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_consume));
        assertTrue(Utility.shouldShowAds(activity));
        assertTrue(BillingClient.queryPurchases().isEmpty());
    }

    @Test
    public void ownedPurchaseIsRestoredOnStart() throws Exception {
        // The purchase is recorded before launch, so billing setup finds it while starting and
        // shows the restoring toast.
        BillingClient.recordPurchase(new Purchase(PURCHASE));
        MainActivity activity = Apps.startList().get();
        assertFalse(Utility.shouldShowAds(activity));
        assertEquals(activity.getString(R.string.restoring_purchase), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialFallsBackToFacebookWhileGoogleReloads() throws Exception {
        MyApplication application = (MyApplication) Apps.startList().get().getApplication();
        // Waits until an interstitial is loaded before showing anything.
        Apps.idleUntil(application::hasLoadedInterstitial);
        // After the first show an interstitial is still loaded; after the second none is.
        application.showInterstitial();
        assertTrue(application.hasLoadedInterstitial());
        application.showInterstitial();
        assertFalse(application.hasLoadedInterstitial());
        // Once the main looper runs, the close callback has fired and an interstitial is loaded
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(application.googleAdClosed);
        assertTrue(application.hasLoadedInterstitial());
    }
}
