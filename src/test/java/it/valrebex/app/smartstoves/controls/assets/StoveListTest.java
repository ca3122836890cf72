package it.valrebex.app.smartstoves.controls.assets;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.UserManager;
import it.valrebex.app.smartstoves.utils.Bookmarks;

import standin.StoveStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 11 from the start: signed in, the stove list. */
@RunWith(RobolectricTestRunner.class)
public class StoveListTest {

    private Host host;
    private StoveStandIn later;
    private ActivityController<MainActivity> app;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.signIn("anna@home.example", "secret123");
    }

    @After
    public void stop() {
        Bookmarks.INSTANCE.getSharedPreferences().edit().clear().commit();
        if (later != null) later.stop();
        host.stop();
    }

    @Test
    public void theStoveOnTheHomeWifiIsListedRefreshedAndOnceBookmarkedOpensAtTheStart() {
        Host.joinWifi("HomeNet");
        MainActivity main = launch();
        assertTrue(Host.texts(main).containsAll(java.util.Arrays.asList("Living room", "02:00:00:00:01:00", "Home network")));

        host.stove.stdt.put("LABEL", "Kitchen");
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionRefresh, 0);
        Host.idleUntil(() -> Host.texts(main).contains("Kitchen") && !refreshing(main), 15000);

        CompoundButton bookmark = main.findViewById(R.id.assetBookmarkCheck);
        bookmark.setPressed(true);
        bookmark.performClick();
        app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idleUntil(() -> app.get().findViewById(R.id.controlDoorButton) != null, 15000);
    }

    @Test
    public void anEmptyListSaysSoAndLooksAgainUntilTheStoveAnswers() throws Exception {
        // on the connection box's own Wi-Fi, where the list keeps a placeholder row
        host.stove.stop();
        Host.joinWifi("connbox12345");
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        Host.idleUntil(() -> refreshing(main), 5000);
        Host.idleUntil(() -> Host.texts(main).contains(main.getString(R.string.assets_empty)) && !refreshing(main), 15000);
        later = new StoveStandIn(Host.STOVE_ADDRESS, host.stove.serialNumber(), host.stove.macAddress()).start();
        Host.idleUntil(() -> Host.texts(main).contains("Living room"), 30000);
    }

    // --- the rules the list rests on ---

    @Test
    public void aLinkedStoveIsListedOnceWhetherTheCloudOrBothListIt() {
        host.cloud.links.put(host.stove.serialNumber(), UserManager.getInstance().getCurrentUser().getAccountId());
        MainActivity cloudOnly = launch(); // on mobile data: the account's list alone
        assertEquals(1, Collections.frequency(Host.texts(cloudOnly), "Living room"));
        assertTrue(Host.texts(cloudOnly).contains("Internet"));
        // its commands go through the cloud
        ((RecyclerView) cloudOnly.findViewById(R.id.assetsRecyclerView)).getChildAt(0).performClick();
        Host.idleUntil(() -> cloudOnly.findViewById(R.id.controlPowerButton) != null, 10000);
        cloudOnly.findViewById(R.id.controlPowerButton).performClick();
        Host.idle(500);
        cloudOnly.findViewById(R.id.assetPowerIncrementButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("POWR").equals(4), 10000);

        Host.joinWifi("HomeNet");
        MainActivity both = launch();
        assertEquals(1, Collections.frequency(Host.texts(both), "Living room"));
        assertTrue(Host.texts(both).contains("Home network, linked"));
    }

    /** The app started again: the one before was left. */
    private MainActivity launch() {
        if (app != null) app.pause().stop().destroy();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = app.get();
        Host.idleUntil(() -> Host.texts(main).contains("Living room") && !refreshing(main), 15000);
        return main;
    }

    private static boolean refreshing(MainActivity main) {
        return ((SwipeRefreshLayout) main.findViewById(R.id.assetsSwipeRefreshLayout)).isRefreshing();
    }
}
