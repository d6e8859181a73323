/* Stand-in for Facebook Audience Network's Ad (not served from a registry; ads are not rebuilt). */
package com.facebook.ads;

public interface Ad {
}
