/* Stand-in for Fabric's start call that takes the Crashlytics kit (not served from a registry). */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Its with call starts no kit.
 */
public class Fabric {
    /** Starts the given kits. */
    public static void with(Context context, Object... kits) {
    }
}
