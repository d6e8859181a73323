/* Stand-in for the Crashlytics kit (not served from a registry; crash reporting is not rebuilt). */
package com.crashlytics.android;

public class Crashlytics {
}
