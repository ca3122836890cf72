package it.valrebex.app.smartstoves.sdk;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Configuration facade for the SmartStoves SDK
 */
public final class SmartStovesSDK {

    public static final String SDK_VERSION = "0.2.0#219";
    static final String TAG = "SmartStovesSDK";

    private static Config config;
    private static boolean sdkInitialized;
    private static Context applicationContext;
    private static boolean isDebug;

    /**
     * The callback interface for {@link #sdkInizialize(Context, Config, InitializeCallback)}.
     */
    public interface InitializeCallback {
        /**
         * Called when the sdk is initialized.
         */
        void onInitialized();
    }

    /**
     * Initialize SDK
     *
     * @param applicationContext Application context
     * @param config             Configuration SDK Configuration
     */
    public static void sdkInizialize(@NonNull Context applicationContext, @NonNull Config config) {
        sdkInizialize(applicationContext, config, null);
    }

    /**
     * Initialize SDK
     *
     * @param applicationContext Application context
     * @param config             Configuration SDK Configuration
     * @param callback           Callback
     */
    public static void sdkInizialize(@NonNull Context applicationContext, @NonNull Config config,
                                     InitializeCallback callback) {
        // A repeat call keeps the first context and config. It only logs and runs the callback, if
        // one is given.
        if (sdkInitialized) {
            if (callback != null) {
                getConfiguration().getLogger().log("SmartStovesSDK already initialized", null);
                callback.onInitialized();
            }
            return;
        }
        Validate.notNull(applicationContext, "applicationContext");
        // Only the application-scoped context is kept, never the caller's own context.
        SmartStovesSDK.applicationContext = applicationContext.getApplicationContext();
        Validate.notNull(config, "config");
        SmartStovesSDK.config = config;

        // Runs before the flag is set, so if it throws the SDK stays uninitialized.
        Validate.hasInternetPermissions(applicationContext, false);

        // Set only after config and context are in place, so getConfiguration never sees a null
        // config after this.
        SmartStovesSDK.sdkInitialized = true;

        // Logging happens only when a callback is passed.
        if (callback != null) {
            getConfiguration().getLogger().log("SmartStovesSDK initialized", null);
            callback.onInitialized();
        }
    }

    /**
     * Returns the configuration of the SmartStoves SDK.
     *
     * @return The configuration of the SmartStoves SDK.
     */
    static Config getConfiguration() {
        // Throws through Validate when called before sdkInizialize.
        Validate.sdkInitialized();
        return config;
    }

    /**
     * Returns whether the SmartStoves SDK has been initialized or not
     *
     * @return Initialization status
     */
    public static synchronized boolean isInitialized() {
        return SmartStovesSDK.sdkInitialized;
    }

    /**
     * Application context
     *
     * @return Application context
     */
    public static Context getApplicationContext() {
        Validate.sdkInitialized();
        return SmartStovesSDK.applicationContext;
    }

    /**
     * Set debug mode active or deactive
     *
     * @param debugMode Debug value
     */
    public static void setDebug(boolean debugMode) {
        // Usable before initialization; read by Logger.DEFAULT on every log call.
        isDebug = debugMode;
    }

    /**
     * Is debug mode
     *
     * @return Boolean flag debug is active
     */
    public static boolean isDebug() {
        return isDebug;
    }
}
