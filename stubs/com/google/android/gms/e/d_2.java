/* Stand-in for Google Play services' OnFailureListener (not served from a registry), under the name this app's code gives it. */
package com.google.android.gms.e;

public interface d_2 {
    void a(Exception e);
}
