package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Replacement for the Play services task, which is not served here: a finished task, successful
 * when it has a result, whose listeners run on the main thread.
 */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
