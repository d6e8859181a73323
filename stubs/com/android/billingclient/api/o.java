/*
 * Stand-in for Google Play Billing's SkuDetails (not served from a registry), under the name
 * this app's code gives it.
 */
package com.android.billingclient.api;

public class o {
    /**
     * Keeps only the sku, nothing else.
     */
    private final String sku;

    o(String sku) {
        this.sku = sku;
    }

    /** Product id (sku). */
    public String c() {
        return sku;
    }
}
