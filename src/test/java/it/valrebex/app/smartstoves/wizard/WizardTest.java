/*
 * Drives WizardActivity through its fragments under Robolectric against the box held by
 * host.stove, whose STDT, network list and joinedNetwork the tests set and read. Each test starts
 * on the HomeNet Wi-Fi. Helpers play the phone: nearTheBox turns location and Wi-Fi off and puts
 * the box's access point in scan reach, and joinTheBoxAccessPoint answers the location settings,
 * the permission request and the Wi-Fi prompt, then joins the access point the app configured. The
 * current step is read through screen(), the fragment in fragmentContainer, and Host.idleUntil
 * waits for a condition within a time limit in milliseconds. quality and pickNetwork find rows of
 * the box's network list by name.
 */
package it.valrebex.app.smartstoves.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.associate.AssociateActivity;
import it.valrebex.app.smartstoves.auth.AuthActivity;
import it.valrebex.app.smartstoves.sdk.Asset;
import it.valrebex.app.smartstoves.sdk.AssetsManager;
import standin.StoveStandIn;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The add-a-stove wizard through its screens, against the stove stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    /**
     * The Robolectric application, used for intents, package manager and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The Wi-Fi service whose Robolectric shadow records the networks the app enables.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    @Rule
    public final Host host = new Host();
    /**
     * Set by each test through launch, open or next; screen, quality and the other helpers read
     * it, so it must be set before they run.
     */
    private WizardActivity wizard;

    @Before
    public void setUp() {
        // Every test starts with the phone on the home network.
        Host.joinWifi("HomeNet");
    }

    // --- one test a step ---

    @Test
    public void preSelectGoesOnToWelcomeOrScansOrBuys() {
        // Signed in, the stove list's "Add a stove" button opens the wizard at its pre-select
        // step.
        openFromTheStoveList("Add a stove");
        assertTrue(Host.texts(wizard).contains("Already set up?"));
        // In this first case the scan button starts AssociateActivity.
        tap(wizard, R.id.wifiPreGoScanButton);
        assertEquals(AssociateActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        // the phone has a browser
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // With a browser registered, a view intent for the buy page resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cbox.example")), browser);
        // Opened again with createIntentPreSelect(app, false), the same scan button now fires the
        // view intent instead of opening AssociateActivity.
        wizard = open(WizardActivity.class, WizardActivity.createIntentPreSelect(app, false));
        tap(wizard, R.id.wifiPreGoScanButton);
        Intent buy = shadowOf(wizard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://cbox.example", buy.getDataString());
        // Go on moves to the welcome step.
        tap(wizard, R.id.wifiPreGoOnButton);
        assertTrue(screen() instanceof WelcomeFragment);
    }

    /** Done when: welcome, discovery, label, network, setup, and Completed with the box found again at home. */
    @Test
    public void welcomeToCompletedThroughTheBox() {
        // Launched with the plain intent, the wizard opens at the welcome step.
        wizard = launch(WizardActivity.class, WizardActivity.createIntent(app));
        assertTrue(screen() instanceof WelcomeFragment);
        nearTheBox();
        tap(wizard, R.id.welcomeGoOnButton);
        joinTheBoxAccessPoint();
        Host.idleUntil(() -> screen() instanceof SetlabelFragment, 20000);
        // found once: welcome (root), discovery, set label
        assertEquals(2, wizard.getSupportFragmentManager().getBackStackEntryCount());

        EditText label = wizard.findViewById(R.id.setLabelNameText);
        // The label field is filled from the LABEL the box reports.
        assertEquals("Living room", label.getText().toString());
        type(wizard, R.id.setLabelNameText, "Kitchen");
        tap(wizard, R.id.setLabelSetButton);
        Host.idleUntil(() -> screen() instanceof WifiDiscoveryFragment, 10000);
        // Set writes the new label to the box before the wizard moves on to the network list.
        assertEquals("Kitchen", host.stove.stdt.get("LABEL"));

        Host.idleUntil(() -> Host.texts(wizard).contains("Neighbours"), 10000);
        // In each row the right drawable, index 2, is the signal level and the left one, index 0,
        // the lock; the open Neighbours network has no lock.
        assertEquals(R.drawable.wifi_quality_1, shadowOf(quality("HomeNet").getCompoundDrawables()[2]).getCreatedFromResId());
        assertEquals(R.drawable.wifi_protected, shadowOf(quality("HomeNet").getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.wifi_quality_2, shadowOf(quality("Neighbours").getCompoundDrawables()[2]).getCreatedFromResId());
        assertNull(quality("Neighbours").getCompoundDrawables()[0]);
        pickNetwork("HomeNet");
        // Picking a network opens its configuration step, titled with its name.
        assertTrue(Host.texts(wizard).contains("Connect the stove to HomeNet"));

        type(wizard, R.id.wifiConfigurationPasswordText, "secret");
        tap(wizard, R.id.wifiConfigurationGoOnButton);
        // The box receives the network only after Go on, as a map of settings.
        Host.idleUntil(() -> host.stove.joinedNetwork != null, 10000);
        Map<String, Object> joined = host.stove.joinedNetwork;
        assertEquals("HomeNet", joined.get("WSSID"));
        assertEquals("secret", joined.get("WIFI_KEY"));
        // With the advanced settings untouched, the address mode sent is dhcp.
        assertEquals("dhcp", joined.get("WPR"));
        // the box leaves its access point: the phone falls back to the home network
        Host.joinWifi("HomeNet");
        Host.idle(500);
        // Advancing the main looper clock by 25 s lets delayed rescans for the box on the home
        // network run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The wizard ends on the Completed step once it finds the box again.
        Host.idleUntil(() -> screen() instanceof CompletedFragment, 20000);
        assertTrue(Host.texts(wizard).contains("The stove is connected to HomeNet."));

        tap(wizard, R.id.wizardCompletedButton);
        // From the completed step, the button starts AuthActivity.
        assertEquals(AuthActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiListOfAStoveOpensTheFaqAndWarnsOnlyOnWeakNetworks() {
        // A strong and a very weak network are added to the box's scan list.
        host.stove.networks.add(network("Router", -20));
        host.stove.networks.add(network("Far", -95));
        // on the box's access point, the stove list shows the stove with a warning to set its Wi-Fi
        Host.joinWifi("connbox12345");
        // Tapping the warning opens the wizard directly at the box's network list.
        openFromTheStoveList("Tap to connect this stove to your Wi-Fi");
        assertTrue(screen() instanceof WifiDiscoveryFragment);
        // Far is the last network added, so its row showing means the list is loaded.
        Host.idleUntil(() -> Host.texts(wizard).contains("Far"), 10000);

        // The FAQ link pushes FaqFragment; back returns to the list.
        tap(wizard, R.id.wifiDiscoveryFaqText);
        assertTrue(screen() instanceof FaqFragment);
        wizard.onBackPressed();
        Host.idle(200);
        assertTrue(screen() instanceof WifiDiscoveryFragment);

        ((View) quality("Far").getParent()).performClick();
        Host.idle(400);
        dialogShowing("The signal of this network is weak where the stove is. Scan again?");
        // Declining the rescan still goes on to the configuration step.
        answer(false);
        Host.idleUntil(() -> screen() instanceof WifiConfigurationFragment, 5000);
        wizard.onBackPressed();
        Host.idle(200);

        // The strong network goes straight to configuration with no dialog.
        pickNetwork("Router");
    }

    // --- the rules ---

    @Test
    public void discoveryTellsTheBoxIsNotFoundAndScansAgain() throws Exception {
        // The box is stopped before the wizard starts, so discovery can only report it as not
        // found.
        host.stove.stop();
        wizard = launch(WizardActivity.class, WizardActivity.createIntent(app));
        nearTheBox();
        tap(wizard, R.id.welcomeGoOnButton);
        joinTheBoxAccessPoint();
        Host.idleUntil(() -> wizard.findViewById(R.id.discoveryNotFoundText).isShown(), 20000);
        // A new box starts at the same address with the same serial number and MAC; the wizard's
        // scans then find it and move on to the label step.
        StoveStandIn box = new StoveStandIn(Host.STOVE_ADDRESS, host.stove.serialNumber(), host.stove.macAddress()).start();
        try {
            Host.idleUntil(() -> screen() instanceof SetlabelFragment, 20000);
        } finally {
            // Stopped in finally so it does not outlive the test even when the wait fails.
            box.stop();
        }
    }

    @Test
    public void setupNeedsThePasswordOfAProtectedNetworkAndCompleteStaticAddresses() {
        // On the box's access point, the wizard is opened for Wi-Fi setup of a stove the stove
        // list found.
        Host.joinWifi("connbox12345");
        wizard = launch(WizardActivity.class, WizardActivity.createIntentForWifi(app, boxAsset()));
        Host.idleUntil(() -> Host.texts(wizard).contains("Neighbours"), 10000);
        pickNetwork("HomeNet");
        // A protected network with no password shows an error and sends nothing to the box.
        tap(wizard, R.id.wifiConfigurationGoOnButton);
        assertError(R.id.wifiConfigurationPasswordText, "Enter the network's password");
        wizard.onBackPressed();
        Host.idle(200);

        pickNetwork("Neighbours");
        // An open network hides the password field.
        assertFalse(wizard.findViewById(R.id.wifiConfigurationPwdBox).isShown());
        ((View) wizard.findViewById(R.id.wifiConfigurationAdvanceTitleText).getParent()).performClick();
        Host.idle(400);
        assertTrue(Host.texts(wizard).contains("Hide advanced settings"));
        // With static addressing, the address, mask and gateway are checked in that order, one
        // error at a time.
        tap(wizard, R.id.wifiConfigurationAdvanceDHCPStatic);
        tap(wizard, R.id.wifiConfigurationGoOnButton);
        assertError(R.id.wifiConfigurationAdvanceIpAddressText, "Enter a valid IP address");
        type(wizard, R.id.wifiConfigurationAdvanceIpAddressText, "192.168.1.50");
        tap(wizard, R.id.wifiConfigurationGoOnButton);
        assertError(R.id.wifiConfigurationAdvanceIpMaskText, "Enter a valid subnet mask");
        type(wizard, R.id.wifiConfigurationAdvanceIpMaskText, "255.255.255.0");
        tap(wizard, R.id.wifiConfigurationGoOnButton);
        assertError(R.id.wifiConfigurationAdvanceIpGatewayText, "Enter a valid gateway");
        // No settings reach the box until all three fields are valid.
        assertNull(host.stove.joinedNetwork);
        type(wizard, R.id.wifiConfigurationAdvanceIpGatewayText, "192.168.1.1");
        tap(wizard, R.id.wifiConfigurationGoOnButton);
        Host.idleUntil(() -> host.stove.joinedNetwork != null, 10000);
        // Static settings go out as WPR, WADR, WMSK and WGW.
        assertEquals("static", host.stove.joinedNetwork.get("WPR"));
        assertEquals("192.168.1.50", host.stove.joinedNetwork.get("WADR"));
        assertEquals("255.255.255.0", host.stove.joinedNetwork.get("WMSK"));
        assertEquals("192.168.1.1", host.stove.joinedNetwork.get("WGW"));

        // the box does not come back on the home network: after three scans, the failure and a retry
        host.stove.stop();
        Host.idle(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // Three scans run before the failure shows, hence the longer limit.
        Host.idleUntil(() -> screen() instanceof CompletedFragment, 45000);
        assertTrue(Host.texts(wizard).contains("Not connected"));
        tap(wizard, R.id.wizardCompletedButton);
        // After a failure, the completed button goes back to the welcome step for a retry rather
        // than opening AuthActivity.
        assertTrue(screen() instanceof WelcomeFragment);
    }

    // --- the phone's part and small helpers ---

    /** Location off, Wi-Fi off, the box's access point in reach. */
    private void nearTheBox() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        wifi.setWifiEnabled(false);
        Host.scanFinds("connbox12345");
    }

    /** The discovery asks for location, its permission and Wi-Fi, then the phone joins the access point the app chose. */
    private void joinTheBoxAccessPoint() {
        Host.idleUntil(() -> screen() instanceof DiscoveryFragment, 5000);
        // A short wait lets discovery make its first request.
        Host.idle(700);

        // The first request is the location settings screen; location is turned on before the OK
        // result is delivered.
        ShadowActivity.IntentForResult settings = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(wizard).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Host.idle(200);

        // Next comes the fine location permission; it is granted and the result handed to the
        // activity by calling onRequestPermissionsResult directly.
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(wizard).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle(200);
        // By now the app must have turned Wi-Fi on itself.
        assertTrue(wifi.isWifiEnabled());

        // The last network enabled through WifiManager is the access point the app configured; a
        // WPA passphrase is stored in quotes, as WifiConfiguration requires.
        WifiConfiguration ap = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"connbox000\"", ap.preSharedKey);
        // The phone joins it, which lets discovery reach the box.
        Host.joinWifi(ap.SSID);
    }

    /** The stove as the stove list finds it. */
    private Asset boxAsset() {
        // A one-slot array, so the anonymous listener can hand back its result.
        final Asset[] found = new Asset[1];
        AssetsManager.getInstance().scanForAssets(true, new AssetsManager.OnScanListener() {
            public void onScanStarted() { }

            public void onAssetsFound(List<Asset> assets) {
                // Empty batches are ignored; a later non-empty batch replaces the asset.
                if (!assets.isEmpty()) found[0] = assets.get(0);
            }

            public void onScanCompleted() { }
        });
        // Returns as soon as any non-empty batch arrives.
        Host.idleUntil(() -> found[0] != null, 10000);
        return found[0];
    }

    /**
     * One entry of the box's network list, with its name, its signal level and an open encryption
     * type.
     */
    private static Map<String, Object> network(String essid, int signal) {
        Map<String, Object> network = new LinkedHashMap<>();
        network.put("essid", essid);
        network.put("signal", signal);
        network.put("enc_type", "none");
        return network;
    }

    /** From the start, signed in: the stove list's button or warning (its text) that opens the wizard. */
    private void openFromTheStoveList(String text) {
        // Signs in, taps the stove list element showing the given text, and takes the
        // WizardActivity it starts.
        host.signIn("ann@example.org", "Secret123");
        tap(stoveList(text), text);
        wizard = next(WizardActivity.class);
    }

    private Fragment screen() {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private void assertError(int id, String error) {
        // String.valueOf turns a missing error into "null", so the assertion fails showing what
        // was expected instead of throwing.
        assertEquals(error, String.valueOf(((EditText) wizard.findViewById(id)).getError()));
    }

    /** Picks a network of the box's list. */
    private void pickNetwork(String essid) {
        ((View) quality(essid).getParent()).performClick();
        // The click on the row's parent view opens the configuration step, waited for up to 5 s.
        Host.idleUntil(() -> screen() instanceof WifiConfigurationFragment, 5000);
    }

    /** The signal text of a network in the box's list. */
    private TextView quality(String essid) {
        RecyclerView list = wizard.findViewById(R.id.wifiDiscoveryWifiRecyclerView);
        // Only rows currently laid out are searched; a network scrolled out of view is reported as
        // not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (essid.equals(((TextView) item.findViewById(R.id.wifiNameText)).getText().toString())) {
                return item.findViewById(R.id.wifiQualityText);
            }
        }
        throw new AssertionError(essid + " not listed");
    }
}
