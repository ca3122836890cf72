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

import org.junit.rules.ExternalResource;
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
import it.valrebex.app.smartstoves.utils.Bookmarks;
import it.valrebex.app.smartstoves.utils.Defaults;
import standin.CloudStandIn;
import standin.StoveStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, a JUnit rule ({@code @Rule public final Host host = new Host();}): the stand-ins
 * the app talks to, the phone's Wi-Fi, idling, and a look at the screen.
 */
public final class Host extends ExternalResource {

    public static final String STOVE_ADDRESS = "127.0.0.2";

    public CloudStandIn cloud;
    public StoveStandIn stove;

    /**
     * Before the test: starts the cloud stand-in where the app's base_url setting points and the stove stand-in.
     * The SDK's singletons outlive a test in Robolectric's sandbox: nobody is signed in at first.
     */
    @Override
    protected void before() throws Exception {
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
     * After the test: stops the stand-ins, signs out and forgets the app's settings and bookmarks (they outlive a
     * test too), so that the next test starts signed out with nothing remembered.
     */
    @Override
    protected void after() {
        Screen.closeAll();
        UserManager.getInstance().signOut();
        Defaults.INSTANCE.getSharedPreferences().edit().clear().commit();
        Bookmarks.INSTANCE.getSharedPreferences().edit().clear().commit();
        cloud.stop();
        stove.stop();
    }

    /**
     * Connected to a Wi-Fi network (the home one, or a box's own access point), whose DHCP info points the
     * discovery broadcast at the stove stand-in; the apps hear of it as on a phone (NETWORK_STATE_CHANGED).
     */
    public static void joinWifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        DhcpInfo dhcp = new DhcpInfo();
        // ints hold the first octet in their lowest byte; with a /32 mask the broadcast goes to the stove
        dhcp.ipAddress = 2 << 24 | 1 << 0 | 127;
        dhcp.netmask = -1;
        shadowOf(wm).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
    }

    /** The phone's Wi-Fi scans find this network (a box's own access point is "connbox…"). */
    public static void scanFinds(String ssid) {
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(ssid, "02:00:00:00:01:00", "[WPA2-PSK-CCMP][ESS]", -45, 2412)));
    }

    /** A contact of the cloud stand-in, signed in through the SDK as the sign-in screen does. */
    public void signIn(String email, String password) {
        cloud.addContact(email, password);
        UserManager.getInstance().signIn(email, password, (user, e) -> { });
        idleUntil(() -> UserManager.getInstance().getCurrentUser() != null, 10000);
    }

    /** Idles until the condition holds, or fails after the time given. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + millis + " ms");
            idle(50);
        }
    }

    /** Lets the main thread run what is due, and time pass for what waits (network replies, delays). */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
