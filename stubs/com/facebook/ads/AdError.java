/* Stand-in for Facebook Audience Network's AdError (not served from a registry; ads are not rebuilt). */
package com.facebook.ads;

public class AdError {
    private String message;

    public String getErrorMessage() {
        // Always null: nothing sets message.
        return message;
    }
}
