/*
 * Drives the stove list in three cases: a stove found on the home Wi-Fi, a list that starts empty
 * and keeps looking until a stove answers, and a stove linked to the account. The linked stove
 * must be listed once whether it is found through the cloud alone or through both the cloud and
 * the LAN. A stove started inside a test is kept in later so that it can be stopped after that
 * test.
 */
package it.valrebex.app.smartstoves.controls.assets;

import android.support.v4.widget.SwipeRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.UserManager;

import standin.StoveStandIn;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11 from the start: signed in, the stove list. */
@RunWith(RobolectricTestRunner.class)
public class StoveListTest {

    @Rule
    public final Host host = new Host();
    /**
     * Null unless a test starts a second stove; stop() shuts it down so that it does not outlive
     * the test.
     */
    private StoveStandIn later;

    @Before
    public void start() {
        host.signIn("anna@home.example", "secret123");
    }

    @After
    public void stop() {
        if (later != null) later.stop();
    }

    @Test
    public void theStoveOnTheHomeWifiIsListedRefreshedAndOnceBookmarkedOpensAtTheStart() {
        Host.joinWifi("HomeNet");
        MainActivity main = stoveList("Living room");
        // A LAN row shows the label, the MAC address and "Home network" as its connection.
        assertTrue(Host.texts(main).containsAll(java.util.Arrays.asList("Living room", "02:00:00:00:01:00", "Home network")));

        // The stove's label is changed, and the refresh action must read it again into the list.
        host.stove.stdt.put("LABEL", "Kitchen");
        menu(main, R.id.actionRefresh);
        listed(main, "Kitchen");

        // Once bookmarked, the stove is opened straight into its controls at the next launch, so
        // the door tab appears without a tap.
        press(main, R.id.assetBookmarkCheck);
        back(); // the app left, and started again
        MainActivity again = launch();
        Host.idleUntil(() -> again.findViewById(R.id.controlDoorButton) != null, 15000);
    }

    @Test
    public void anEmptyListSaysSoAndLooksAgainUntilTheStoveAnswers() throws Exception {
        // on the connection box's own Wi-Fi, where the list keeps a placeholder row
        host.stove.stop();
        Host.joinWifi("connbox12345");
        MainActivity main = launch();
        Host.idleUntil(() -> ((SwipeRefreshLayout) main.findViewById(R.id.assetsSwipeRefreshLayout)).isRefreshing(), 5000);
        listed(main, main.getString(R.string.assets_empty));
        // A new stove at the same address, serial and MAC answers later, and the list, still
        // looking, must show it within 30 seconds.
        later = new StoveStandIn(Host.STOVE_ADDRESS, host.stove.serialNumber(), host.stove.macAddress()).start();
        Host.idleUntil(() -> Host.texts(main).contains("Living room"), 30000);
    }

    // --- the rules the list rests on ---

    @Test
    public void aLinkedStoveIsListedOnceWhetherTheCloudOrBothListIt() {
        // Linking the stove to the current account in the cloud, with no Wi-Fi joined, makes the
        // account's list the only source; the row says "Internet".
        host.cloud.links.put(host.stove.serialNumber(), UserManager.getInstance().getCurrentUser().getAccountId());
        MainActivity cloudOnly = stoveList("Living room"); // on mobile data: the account's list alone
        assertEquals(1, Collections.frequency(Host.texts(cloudOnly), "Living room"));
        assertTrue(Host.texts(cloudOnly).contains("Internet"));
        // its commands go through the cloud
        tap(cloudOnly, "Living room");
        Host.idleUntil(() -> cloudOnly.findViewById(R.id.controlPowerButton) != null, 10000);
        tap(cloudOnly, R.id.controlPowerButton);
        cloudOnly.findViewById(R.id.assetPowerIncrementButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("POWR").equals(4), 10000);

        Host.joinWifi("HomeNet");
        back(); // the app left, and started again
        MainActivity both = stoveList("Living room");
        // With both the cloud and the LAN finding the stove, the list still has one row, marked
        // "Home network, linked".
        assertEquals(1, Collections.frequency(Host.texts(both), "Living room"));
        assertTrue(Host.texts(both).contains("Home network, linked"));
    }
}
