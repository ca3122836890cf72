package it.valrebex.app.smartstoves.sdk;

import android.support.annotation.Nullable;

/**
 * The interface that wraps the result of an API call, specifically {@link SmartStovesApi}.
 *
 * @see SmartStovesApi
 */
public interface SmartStovesSDKApiCallback<T> {
    /**
     * Called when an API call is finished.
     *
     * @param item  if the operation succeeded, the resulting object, null otherwise.
     * @param error if the operation failed, the error, null otherwise.
     */
    void onResult(@Nullable T item, @Nullable SmartStovesApiException error);
}
