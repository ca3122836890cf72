package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.Nullable;

/**
 * Like SmartStovesSDKApiCallback, but the error is any SmartStovesException, so it can carry
 * not-logged-in or session-expired errors.
 */
public interface SmartStovesSDKCallback<T> {
    /**
     * Called when an API call is finished.
     *
     * @param item  if the operation succeeded, the resulting object, null otherwise.
     * @param error if the operation failed, the error, null otherwise.
     */
    void onResult(@Nullable T item, @Nullable SmartStovesException error);
}
