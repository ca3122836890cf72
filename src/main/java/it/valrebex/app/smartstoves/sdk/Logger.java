package it.valrebex.app.smartstoves.sdk;

import android.util.Log;

/**
 * Receives SDK log events, set through Config.Builder.withLogger.
 */
public interface Logger {

    /**
     * Logs to logcat when debug mode is active.
     */
    Logger DEFAULT = (message, throwable) -> {
        // Checked on every call, so setDebug takes effect without rebuilding the logger.
        if (SmartStovesSDK.isDebug()) {
            Log.i(SmartStovesSDK.TAG, message, throwable);
        }
    };

    /**
     * Silent logger.
     */
    Logger NONE = (message, throwable) -> {
        // do nothing.
    };

    /**
     * Invoked when a message is being logged.
     *
     * @param message   the message being logged.
     * @param throwable the exceptions, if any, to log.
     */
    void log(String message, Throwable throwable);

}
