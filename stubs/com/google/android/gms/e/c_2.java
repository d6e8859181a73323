/* Stand-in for Google Play services' OnCompleteListener (not served from a registry), under the name this app's code gives it. */
package com.google.android.gms.e;

public interface c_2<T> {
    void a(h<T> task);
}
