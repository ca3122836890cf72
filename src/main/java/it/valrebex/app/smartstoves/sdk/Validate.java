/*
 * Static guard methods that the SDK calls before doing work. They check arguments and collections
 * for null or empty values, check that the caller is on the main thread and that the SDK is
 * initialized, and check for manifest permissions. A failed check throws at once, so nothing after
 * the guard runs. Each permission check has a shouldThrow flag: true throws IllegalStateException,
 * and false only logs a warning and returns. The one-argument permission overloads always pass
 * true.
 */
package it.valrebex.app.smartstoves.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;

/**
 * Utility for throwing exceptions such as IllegalArgumentException on behalf of the public API.
 */
final class Validate {

    /**
     * Log tag used only by the permission checks when shouldThrow is false and they warn instead
     * of throwing.
     */
    private static final String TAG = Validate.class.getName();

    private static final String NO_INTERNET_PERMISSION_REASON =
            "No internet permissions granted for the app, please add <uses-permission " +
                    "android:name=\"android.permission.INTERNET\" /> to your AndroidManifest.xml.";

    private static final String NO_CHANGE_NETWORK_STATE_PERMISSION_REASON =
            "No change network state permissions granted for the app, please add " +
                    "<uses-permission android:name=\"android.permission.CHANGE_NETWORK_STATE\" /> " +
                    "to your AndroidManifest.xml.";

    private static final String NO_ACCESS_NETWORK_STATE_PERMISSION_REASON =
            "No access network state permissions granted for the app, please add " +
                    "<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\" /> " +
                    "to your AndroidManifest.xml.";

    /**
     * Throws NullPointerException rather than IllegalArgumentException, and uses name in the
     * message to identify the offending parameter.
     */
    public static void notNull(final Object arg, final String name) {
        if (arg == null) {
            throw new NullPointerException("Argument '" + name + "' cannot be null");
        }
    }

    /**
     * There is no null check here, so a null container fails inside isEmpty with a plain
     * NullPointerException instead of the named message.
     */
    public static <T> void notEmpty(final Collection<T> container, final String name) {
        if (container.isEmpty()) {
            throw new IllegalArgumentException("Container '" + name + "' cannot be empty");
        }
    }

    /**
     * The null check on the container comes first, so a null collection gets the named-argument
     * message before iteration starts. An empty collection passes.
     */
    public static <T> void containsNoNulls(final Collection<T> container, final String name) {
        notNull(container, name);
        for (T item : container) {
            if (item == null) {
                throw new NullPointerException("Container '" + name + "' cannot contain null values");
            }
        }
    }

    /**
     * Each element is checked for null before its length is read, so a null entry reports as null
     * rather than failing inside length().
     */
    public static void containsNoNullOrEmpty(final Collection<String> container, final String name) {
        notNull(container, name);
        for (String item : container) {
            if (item == null) {
                throw new NullPointerException("Container '" + name + "' cannot contain null values");
            }
            if (item.length() == 0) {
                throw new IllegalArgumentException("Container '" + name + "' cannot contain empty values");
            }
        }
    }

    /**
     * Calls containsNoNulls before notEmpty, so a null container is reported by name and is never
     * dereferenced by isEmpty.
     */
    public static <T> void notEmptyAndContainsNoNulls(final Collection<T> container, final String name) {
        containsNoNulls(container, name);
        notEmpty(container, name);
    }

    public static void runningOnUiThread() {
        // On a thread with no Looper, myLooper() returns null, equals fails, and the exception is
        // thrown; it is thrown on any non-main looper thread as well.
        if (!Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new SmartStovesException("This method should be called from the UI thread");
        }
    }

    public static void notNullOrEmpty(final String arg, final String name) {
        if (Utility.isNullOrEmpty(arg)) {
            throw new IllegalArgumentException("Argument '" + name + "' cannot be null or empty");
        }
    }

    /**
     * Matches by calling equals on each allowed value, not on arg, and a null allowed value
     * matches only a null arg. For example, oneOf("dhcp", "mode", "dhcp", "static") passes. With
     * no validValues given, every arg is rejected.
     */
    public static void oneOf(final Object arg, final String name, final Object... validValues) {
        boolean found = false;
        for (Object validValue : validValues) {
            if (validValue == null) {
                if (arg == null) {
                    found = true;
                    break;
                }
            } else if (validValue.equals(arg)) {
                found = true;
                break;
            }
        }

        if (!found) {
            throw new IllegalArgumentException("Argument '" + name + "' was not one of the allowed values");
        }
    }

    /**
     * Guard for entry points that need SmartStovesSDK.sdkInitialize() to have run first; it throws
     * a dedicated exception type so callers can tell this failure apart.
     */
    public static void sdkInitialized() {
        if (!SmartStovesSDK.isInitialized()) {
            throw new SmartStovesSDKNotInitializedException(
                    "The SDK has not been initialized, make sure to call SmartStovesSDK.sdkInitialize() first.");
        }
    }

    public static void hasInternetPermissions(final Context context) {
        hasInternetPermissions(context, true);
    }

    public static void hasChangeNetworkStatePermissions(final Context context) {
        hasChangeNetworkStatePermissions(context, true);
    }

    public static void hasChangeNetworkStatePermissions(
            final Context context,
            final boolean shouldThrow) {
        notNull(context, "context");
        int checkCallingOrSelfPermission =
                context.checkCallingOrSelfPermission(android.Manifest.permission.CHANGE_NETWORK_STATE);
        // Only an explicit PERMISSION_DENIED result triggers the failure path; any other return
        // value counts as granted.
        if (checkCallingOrSelfPermission == PackageManager.PERMISSION_DENIED) {
            if (shouldThrow) {
                throw new IllegalStateException(NO_CHANGE_NETWORK_STATE_PERMISSION_REASON);
            } else {
                Log.w(TAG, NO_CHANGE_NETWORK_STATE_PERMISSION_REASON);
            }
        }
    }

    public static void hasInternetPermissions(
            final Context context,
            final boolean shouldThrow) {
        notNull(context, "context");
        int checkCallingOrSelfPermission =
                context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET);
        if (checkCallingOrSelfPermission == PackageManager.PERMISSION_DENIED) {
            if (shouldThrow) {
                throw new IllegalStateException(NO_INTERNET_PERMISSION_REASON);
            } else {
                Log.w(TAG, NO_INTERNET_PERMISSION_REASON);
            }
        }
    }

    /**
     * Unlike the other two checks, this one has no single-argument overload, so callers must
     * choose between throwing and warning.
     */
    public static void hasAccessNetworkStatePermissions(
            final Context context,
            final boolean shouldThrow) {
        notNull(context, "context");
        int checkCallingOrSelfPermission =
                context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE);
        if (checkCallingOrSelfPermission == PackageManager.PERMISSION_DENIED) {
            if (shouldThrow) {
                throw new IllegalStateException(NO_ACCESS_NETWORK_STATE_PERMISSION_REASON);
            } else {
                Log.w(TAG, NO_ACCESS_NETWORK_STATE_PERMISSION_REASON);
            }
        }
    }

}
