/* Stand-in for Facebook Audience Network's AdSize (not served from a registry; ads are not rebuilt). */
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
