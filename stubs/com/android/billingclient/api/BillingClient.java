/*
 * Stand-in for Google Play Billing's client (not served from a registry; billing is not
 * rebuilt). It never sells: the purchase flow answers USER_CANCELED, or the refusal a test
 * sets, and a purchase exists only through a test's own call of recordPurchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int ITEM_NOT_OWNED = 8;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    public interface ResponseListener {
        void onResponse(int responseCode);
    }

    /** The purchase flow's answer; only a test sets another refusal. */
    public static int flowAnswer = USER_CANCELED;
    private static final List<Purchase> owned = new ArrayList<>();
    private static PurchasesUpdatedListener latest;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        latest = listener;
    }

    /** A test's own call: records a purchase and reports it as Play would. */
    public static void recordPurchase(Purchase purchase) {
        owned.add(purchase);
        if (latest != null) {
            latest.onPurchasesUpdated(OK, queryPurchases());
        }
    }

    public static List<Purchase> queryPurchases() {
        return new ArrayList<>(owned);
    }

    /**
     * This always answers OK on the next main-looper turn without binding to anything. The real
     * client connects to the Play Store service and can report that billing is unavailable or
     * disconnected.
     */
    public void startConnection(final ResponseListener setup) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setup.onResponse(OK);
            }
        });
    }

    public List<o> querySkuDetails(List<String> skus) {
        List<o> details = new ArrayList<>();
        for (String sku : skus) {
            details.add(new o(sku));
        }
        return details;
    }

    public void launchBillingFlow(Activity activity, final o details) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean has = false;
                for (Purchase p : owned) {
                    has |= p.b().equals(details.c());
                }
                listener.onPurchasesUpdated(has ? ITEM_ALREADY_OWNED : flowAnswer, null);
            }
        });
    }

    public void acknowledgePurchase(String token, ResponseListener done) {
        Purchase p = find(token);
        if (p != null) {
            p.acknowledge();
        }
        done.onResponse(p != null ? OK : ITEM_NOT_OWNED);
    }

    public void consume(String token, ResponseListener done) {
        done.onResponse(owned.remove(find(token)) ? OK : ITEM_NOT_OWNED);
    }

    private static Purchase find(String token) {
        for (Purchase p : owned) {
            if (p.c().equals(token)) {
                return p;
            }
        }
        return null;
    }
}
