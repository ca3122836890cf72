package it.valrebex.app.smartstoves;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.valrebex.app.smartstoves.sdk.AssetsManager;
import it.valrebex.app.smartstoves.sdk.Config;
import it.valrebex.app.smartstoves.sdk.PollingHelper;
import it.valrebex.app.smartstoves.sdk.SmartStovesSDK;
import it.valrebex.app.smartstoves.sdk.UserManager;
import it.valrebex.app.smartstoves.utils.Defaults;
import standin.CloudStandIn;
import standin.StoveStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the stand-ins the app talks to, the phone's Wi-Fi, and a look
 * at the screen.
 */
public final class Host {

    public static final String STOVE_ADDRESS = "127.0.0.2";

    public final CloudStandIn cloud;
    public final StoveStandIn stove;

    /**
     * Starts the cloud stand-in where the app's base_url setting points and the stove stand-in.
     * The SDK's singletons outlive a test in Robolectric's sandbox: nobody is signed in at first.
     */
    public Host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        newProcess(app);
        cloud = new CloudStandIn(Integer.parseInt(app.getString(R.string.base_url).replaceAll(".*:(\\d+)/$", "$1")),
                app.getString(R.string.api_key)).start();
        stove = new StoveStandIn(STOVE_ADDRESS, "LT201900123456789012345", "02:00:00:00:01:00").start();
        cloud.addDevice(stove);
    }

    /**
     * Robolectric runs every test in one JVM, where the SDK's statics outlive the test that set them,
     * while a phone starts the app in a new process: the SDK starts again with this test's application.
     */
    private static void newProcess(Application app) throws Exception {
        Config config = (Config) get(SmartStovesSDK.class, "config");
        PollingHelper.INSTANCE.stop();
        set(SmartStovesSDK.class, "sdkInitialized", false);
        set(UserManager.class, "mInstance", null);
        for (String listeners : new String[]{"onUserChangedListeners", "onSessionExpiredListeners"}) ((List<?>) get(UserManager.class, listeners)).clear();
        for (String listeners : new String[]{"onIOErrorListeners", "onCurrentAssetChangedListeners", "onAssetPropertiesChangedListeners"}) {
            ((List<?>) get(AssetsManager.class, listeners)).clear();
        }
        SmartStovesSDK.sdkInizialize(app, config);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Stops the stand-ins, signs out and forgets the app's settings (Defaults outlives a test too), so
     * that the next test starts signed out with nothing remembered.
     */
    public void stop() {
        UserManager.getInstance().signOut();
        Defaults.INSTANCE.getSharedPreferences().edit().clear().commit();
        cloud.stop();
        stove.stop();
    }


