/*
 * Owns one BillingClient for an activity and reports to a single BillingListener. The constructor
 * starts the connection at once. The connection's answer is stored for
 * getBillingClientResponseCode and, on OK, existing purchases trigger onPreOwnedItem.
 * Purchase-flow results come back through onPurchasesUpdated, and processPurchase and
 * consumePurchase each act on one purchase and answer through the listener.
 */
package com.syritix.apk.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.o;

import java.util.List;

/**
 * Connects the billing client and turns its answers into BillingListener calls: a purchase
 * already owned is restored on setup, a purchase flow ends in purchases, cancel, decline or
 * already owned.
 */
public class BillingHelper implements BillingClient.PurchasesUpdatedListener {

    public interface BillingListener {
        void onBillingClientSetupFinished();

        void onSkuDetailsReceived(o skuDetails);

        void onPurchasesUpdated(List<Purchase> purchases);

        void handlePurchase(Purchase purchase);

        void onPurchaseCanceled();

        void onPurchaseDeclined(int response);

        void onPreOwnedItem();

        void onConsumeResponse(String purchaseToken, int responseCode);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /**
     * -1 means the connection has not answered yet.
     */
    private int responseCode = -1;

    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The helper passes itself as the PurchasesUpdatedListener, so purchase-flow results
        // arrive in onPurchasesUpdated.
        billingClient = new BillingClient(this);
        billingClient.startConnection(new BillingClient.ResponseListener() {
            @Override
            public void onResponse(int code) {
                responseCode = code;
                // Setup-finished is reported for every code; the listener reads the outcome
                // through getBillingClientResponseCode.
                listener.onBillingClientSetupFinished();
                if (code == BillingClient.OK && !BillingClient.queryPurchases().isEmpty()) {
                    listener.onPreOwnedItem();
                }
            }
        });
    }

    public int getBillingClientResponseCode() {
        return responseCode;
    }

    /**
     * Each o the client returns for skus goes to onSkuDetailsReceived, one call per result.
     */
    public void querySkuDetails(String type, List<String> skus) {
        for (o details : billingClient.querySkuDetails(skus)) {
            listener.onSkuDetailsReceived(details);
        }
    }

    public void launchPurchaseFlow(o skuDetails) {
        billingClient.launchBillingFlow(activity, skuDetails);
    }

    @Override
    public void onPurchasesUpdated(int code, List<Purchase> purchases) {
        if (code == BillingClient.OK) {
            listener.onPurchasesUpdated(purchases);
        } else if (code == BillingClient.USER_CANCELED) {
            listener.onPurchaseCanceled();
        } else if (code == BillingClient.ITEM_ALREADY_OWNED) {
            // An already-owned answer is reported like a restore, not as a failure.
            listener.onPreOwnedItem();
        } else {
            // Every other code, errors included, goes to onPurchaseDeclined unchanged.
            listener.onPurchaseDeclined(code);
        }
    }

    /** Acknowledges a new purchase, then hands it on. */
    public void processPurchase(final Purchase purchase) {
        billingClient.acknowledgePurchase(purchase.c(), new BillingClient.ResponseListener() {
            @Override
            public void onResponse(int code) {
                // Only an OK acknowledgement hands the purchase on; on any other code the listener
                // hears nothing.
                if (code == BillingClient.OK) {
                    listener.handlePurchase(purchase);
                }
            }
        });
    }

    public void consumePurchase(final String purchaseToken) {
        billingClient.consume(purchaseToken, new BillingClient.ResponseListener() {
            @Override
            public void onResponse(int code) {
                // Unlike acknowledgement, every consume result, OK or not, is reported together
                // with its token.
                listener.onConsumeResponse(purchaseToken, code);
            }
        });
    }
}
