/* Stand-in for Google Play services' Task (not served from a registry), under the name this app's code gives it. */
package com.google.android.gms.e;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class h<T> {
    private final List<c_2<T>> listeners = new ArrayList<>();
    private boolean done;

    /** Adds a completion listener. */
    public h<T> a(Activity activity, c_2<T> listener) {
        if (done) {
            listener.a(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    /** Adds a failure listener; the stand-ins' tasks do not fail. */
    public h<T> a(Activity activity, d_2 listener) {
        return this;
    }

    /** Successful. */
    public boolean b() {
        return done;
    }

    public void complete() {
        done = true;
        for (c_2<T> listener : listeners) {
            listener.a(this);
        }
        listeners.clear();
    }
}
