package it.valrebex.app.smartstoves.controls.settings;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.UserManager;

import static it.valrebex.app.smartstoves.controls.settings.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        Host.joinWifi("HomeNet");
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Job 22: list → controls → settings (their own activity): rename, link with the phone's place, unlink; the list shows the new name. */
    @Test
    public void renameLinkAndUnlinkAStove() {
        ActivityController<MainActivity> main = stoveList(host, "Living room");
        ActivityController<SettingsActivity> settings = settingsOfTheStove(main);
        assertFalse(main.get().isFinishing());

        tap(settings.get(), "Living room");
        typeInDialog("Kitchen");
        Host.idleUntil(() -> Host.texts(settings.get()).contains("Kitchen"), 5000);
        assertEquals("Kitchen", host.stove.stdt.get("LABEL"));

        locationOn();
        View link = settings.get().findViewById(R.id.assetSettingsLinkSwitch);
        flip(link);
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        assertEquals("45.95,12.66", host.cloud.linkPlaces.get(host.stove.serialNumber()));
        Host.idleUntil(() -> dialogTexts().contains("The stove is now linked to your account."), 5000);

        flip(link);
        Host.idleUntil(() -> !host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        Host.idleUntil(() -> dialogTexts().contains("The stove is no longer linked to your account."), 5000);

        up(settings.get());
        assertTrue(settings.get().isFinishing());
        back(settings, main);
        up(main.get());
        Host.idleUntil(() -> Host.texts(main.get()).contains("Kitchen"), 10000);
    }

    private ActivityController<SettingsActivity> settingsOfTheStove(ActivityController<MainActivity> main) {
        tap(main.get(), "Living room");
        menu(main.get(), R.id.actionAssetSettings);
        return follow(main, SettingsActivity.class);
    }

    /** Job 23: settings → technical information, fetched afresh from the stove; the box's Wi-Fi address opens its page. */
    @Test
    public void stoveInfoShowsFreshRawValues() {
        ActivityController<SettingsActivity> settings = settingsOfTheStove(stoveList(host, "Living room"));
        host.stove.cntr.put("IGNITIONS", 129);
        tap(settings.get(), "Technical information");
        Host.idleUntil(() -> Host.texts(settings.get()).contains("Wi-Fi address"), 5000);
        assertTrue(Host.texts(settings.get()).contains(Host.STOVE_ADDRESS));
        RecyclerView rows = settings.get().findViewById(R.id.infoRecyclerView);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        Host.idle(300);
        assertTrue(Host.texts(settings.get()).contains("129.0"));

        rows.scrollToPosition(0);
        Host.idle(300);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        appFor(browser);
        tap(settings.get(), Host.STOVE_ADDRESS);
        Intent page = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://" + Host.STOVE_ADDRESS + "/", page.getDataString());
    }

    /** Job 24: settings → product information: the operations page opens with the session token and the serial. */
    @Test
    public void operationsPageCarriesTheSession() {
        ActivityController<SettingsActivity> settings = settingsOfTheStove(stoveList(host, "Living room"));
        tap(settings.get(), "Product information");
        WebView page = settings.get().findViewById(R.id.webView);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals(UserManager.getInstance().getAccessToken(), url.getQueryParameter("token"));
        assertEquals(host.stove.serialNumber(), url.getQueryParameter("serialnumber"));
    }

    /**
     * The serial rule (LT20 + 19 digits): a stove reporting another hides its serial and product page, and linking it
     * asks for the serial; the one typed links it, and the stove learns it.
     */
    @Test
    public void aStoveWithABadSerialIsAskedForIt() {
        String serial = host.stove.serialNumber();
        host.stove.stdt.put("SN", "LT2019");
        ActivityController<SettingsActivity> settings = settingsOfTheStove(stoveList(host, "Living room"));
        assertFalse(Host.texts(settings.get()).contains("LT2019"));
        assertFalse(Host.texts(settings.get()).contains("Product information"));

        locationOn();
        flip(settings.get().findViewById(R.id.assetSettingsLinkSwitch));
        fix(45.95, 12.66);
        assertTrue(dialogTexts().contains("Serial number"));
        typeInDialog(serial);
        Host.idleUntil(() -> serial.equals(host.stove.stdt.get("SN")), 5000);
        assertEquals("45.95,12.66", host.cloud.linkPlaces.get(serial));
    }
}
