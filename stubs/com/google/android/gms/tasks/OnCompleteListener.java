package com.google.android.gms.tasks;

/**
 * Replacement for the Play services task listener, which is not served here.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
