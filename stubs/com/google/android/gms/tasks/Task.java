/* Stand-in for Google Play services' Task (not served from a registry). */
package com.google.android.gms.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean done;

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        if (done) {
            // Runs at once on the calling thread; Play services posts it to the main thread
            // instead.
            listener.onComplete(this);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    /** The stand-ins' tasks do not fail. */
    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return this;
    }

    public boolean isSuccessful() {
        return done;
    }

    public void complete() {
        done = true;
        for (OnCompleteListener<T> listener : listeners) {
            listener.onComplete(this);
        }
        listeners.clear();
    }
}
