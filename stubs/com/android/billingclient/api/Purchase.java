/*
 * Stand-in for Google Play Billing's Purchase (not served from a registry): a purchase as
 * Play reports it, read from its JSON. Member names are the ones this app's code calls.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final JSONObject json;

    public Purchase(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    /** Order id. */
    public String a() {
        return json.optString("orderId");
    }

    /** Product id (sku). */
    public String b() {
        return json.optString("productId");
    }

    /** Purchase token. */
    public String c() {
        return json.optString("purchaseToken");
    }

    /** Acknowledged. */
    public boolean d() {
        return json.optBoolean("acknowledged");
    }

    /** The original JSON. */
    public String e() {
        // Re-serializes the parsed JSON, which may differ from the input text; Play Billing
        // returns that text as given.
        return json.toString();
    }

    void acknowledge() {
        try {
            json.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
