/*
 * End-to-end Robolectric tests of a stove's settings screen, driven by the Screen helpers (tap,
 * press, menu, next, up, back) against a Host rule that fakes the Wi-Fi, the stove's data maps
 * (stdt, cntr) and the cloud's link maps. Each test signs in on a joined network, opens the
 * settings from the stove list through settingsOfTheStove, then acts and waits with Host.idleUntil
 * for the fake stove or cloud to change. Location state is set with locationOn or locationOff
 * before the link switch is pressed, and fix delivers a place after it. backOn swaps a dialog's
 * listener for a counting proxy by reflection.
 */
package it.valrebex.app.smartstoves.controls.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.base.AlertDialogFragment;
import it.valrebex.app.smartstoves.base.EditDialogFragment;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.UserManager;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Rule
    public final Host host = new Host();

    @Before
    public void start() {
        // Joining a network and signing in come before any screen launches, so every test starts
        // from a signed-in stove list.
        Host.joinWifi("HomeNet");
        host.signIn("anna@example.com", "secret12");
    }

    /** Job 22: list → controls → settings (their own activity): rename, link with the phone's place, unlink; the list shows the new name. */
    @Test
    public void renameLinkAndUnlinkAStove() {
        MainActivity main = stoveList("Living room");
        SettingsActivity settings = settingsOfTheStove(main);
        // The settings open as their own activity, so the list activity stays alive underneath.
        assertFalse(main.isFinishing());

        tap(settings, "Living room");
        typeInDialog("Kitchen");
        // The rename is awaited on screen before the stove's LABEL entry is checked, so the write
        // has had time to reach the stove.
        Host.idleUntil(() -> Host.texts(settings).contains("Kitchen"), 5000);
        assertEquals("Kitchen", host.stove.stdt.get("LABEL"));

        // Location is turned on before the press; with it off, the switch first asks to turn it
        // on, as the next test shows.
        locationOn();
        press(settings, R.id.assetSettingsLinkSwitch);
        // The link goes out only after this fix, and the place reaches the cloud as
        // "latitude,longitude" text.
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        assertEquals("45.95,12.66", host.cloud.linkPlaces.get(host.stove.serialNumber()));
        Host.idleUntil(() -> dialogTexts().contains("The stove is now linked to your account."), 5000);

        // A second press unlinks, so the wait is for the serial to leave the link map.
        press(settings, R.id.assetSettingsLinkSwitch);
        Host.idleUntil(() -> !host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        Host.idleUntil(() -> dialogTexts().contains("The stove is no longer linked to your account."), 5000);

        // Up finishes the settings; back and up on the main activity then return to the list,
        // which must show the new name within ten seconds.
        up(settings);
        assertTrue(settings.isFinishing());
        back();
        up(main);
        Host.idleUntil(() -> Host.texts(main).contains("Kitchen"), 10000);
    }

    /** Location off: the switch asks to turn it on; once on, the stove is linked with the phone's place. */
    @Test
    public void linkingAsksToTurnLocationOn() {
        SettingsActivity settings = settingsOfTheStove(stoveList("Living room"));
        locationOff();
        press(settings, R.id.assetSettingsLinkSwitch);
        // A positive answer to the location-settings prompt lets the wait go on to the fix.
        locationSettingsAnswered(true);
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        assertEquals("45.95,12.66", host.cloud.linkPlaces.get(host.stove.serialNumber()));
    }

    /** Leaving the settings while they wait for the phone's place ends the wait: a later fix links nothing. */
    @Test
    public void leavingWhileWaitingForThePlaceLinksNothing() {
        SettingsActivity settings = settingsOfTheStove(stoveList("Living room"));
        locationOn();
        press(settings, R.id.assetSettingsLinkSwitch);
        // Both screens are left before the fix arrives, and the check right after it runs without
        // any idling.
        up(settings);
        back();
        fix(45.95, 12.66);
        assertTrue(host.cloud.links.isEmpty());
    }

    /**
     * Tapping the stove name opens its controls, whose menu action starts SettingsActivity; next
     * returns that started activity.
     */
    private static SettingsActivity settingsOfTheStove(MainActivity main) {
        tap(main, "Living room");
        menu(main, R.id.actionAssetSettings);
        return next(SettingsActivity.class);
    }

    /** Job 23: settings → technical information, fetched afresh from the stove; the box's Wi-Fi address opens its page. */
    @Test
    public void stoveInfoShowsFreshRawValues() {
        SettingsActivity settings = settingsOfTheStove(stoveList("Living room"));
        // The counter is set after the settings opened, so it shows only if the info page asks the
        // stove when it opens; the value is rendered with one decimal, as 129.0.
        host.stove.cntr.put("IGNITIONS", 129);
        tap(settings, "Technical information");
        Host.idleUntil(() -> Host.texts(settings).contains("Wi-Fi address"), 5000);
        assertTrue(Host.texts(settings).contains(Host.STOVE_ADDRESS));
        RecyclerView rows = settings.findViewById(R.id.infoRecyclerView);
        // The counters are the last rows, and a RecyclerView binds only rows in view, so the list
        // is scrolled there and idled before its texts are read.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        Host.idle(300);
        assertTrue(Host.texts(settings).contains("129.0"));

        rows.scrollToPosition(0);
        Host.idle(300);
        // Registering an app for http VIEW intents lets the tap resolve; the started intent is
        // then read back from the shadow.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("http");
        appFor(browser);
        tap(settings, Host.STOVE_ADDRESS);
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://" + Host.STOVE_ADDRESS + "/", page.getDataString());
    }

    /** Job 24: settings → product information: the operations page opens with the session token and the serial. */
    @Test
    public void operationsPageCarriesTheSession() {
        SettingsActivity settings = settingsOfTheStove(stoveList("Living room"));
        tap(settings, "Product information");
        WebView page = settings.findViewById(R.id.webView);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The token and the serial travel as the query parameters token and serialnumber.
        assertEquals(UserManager.getInstance().getAccessToken(), url.getQueryParameter("token"));
        assertEquals(host.stove.serialNumber(), url.getQueryParameter("serialnumber"));

        // the phone turned: the page is still there; a link no app on the phone opens is left alone
        page = turn().findViewById(R.id.webView);
        assertEquals(url.toString(), shadowOf(page).getLastLoadedUrl());
        // With checkActivities on, Robolectric's startActivity throws when no activity resolves an
        // intent, so this call with an unhandled scheme passing without an exception shows the
        // link is left alone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The anonymous request gives the client a main-frame GET made by a user gesture, with no
        // headers.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("stoves://help"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /**
     * The serial rule (LT20 + 19 digits): a stove reporting another hides its serial and product page, and linking it
     * asks for the serial; the one typed links it, and the stove learns it.
     */
    @Test
    public void aStoveWithABadSerialIsAskedForIt() {
        String serial = host.stove.serialNumber();
        // "LT2019" breaks the serial rule; the real serial was saved above so it can be typed in
        // later.
        host.stove.stdt.put("SN", "LT2019");
        SettingsActivity settings = settingsOfTheStove(stoveList("Living room"));
        assertFalse(Host.texts(settings).contains("LT2019"));
        assertFalse(Host.texts(settings).contains("Product information"));

        locationOn();
        press(settings, R.id.assetSettingsLinkSwitch);
        fix(45.95, 12.66);
        // With a bad serial, the fix leads to a dialog asking for the serial instead of linking at
        // once.
        assertTrue(dialogTexts().contains("Serial number"));
        typeInDialog(serial);
        // The typed serial is written back to the stove's SN entry, and the cloud stores the link
        // under it with the fixed place.
        Host.idleUntil(() -> serial.equals(host.stove.stdt.get("SN")), 5000);
        assertEquals("45.95,12.66", host.cloud.linkPlaces.get(serial));
    }

    /** Back on a dialog closes it, and the screen under it hears so once per press. */
    @Test
    public void backOnADialogIsHeardOnce() throws ReflectiveOperationException {
        SettingsActivity settings = settingsOfTheStove(stoveList("Living room"));
        tap(settings, "Living room");
        // The edit dialog opened by tapping the name must report exactly one dismissal for a down
        // and up back press.
        assertEquals(1, backOn(shown(settings, EditDialogFragment.class)));
        locationOn();
        press(settings, R.id.assetSettingsLinkSwitch);
        fix(45.95, 12.66);
        // The alert shown after linking is the second kind of dialog checked.
        dialogShowing("The stove is now linked to your account.");
        assertEquals(1, backOn(shown(settings, AlertDialogFragment.class)));
    }

    /**
     * Looks for a dialog tagged with its class's simple name among the child fragments of each
     * top-level fragment; the first match wins, and finding none fails the test.
     */
    private static DialogFragment shown(SettingsActivity settings, Class<? extends DialogFragment> type) {
        for (Fragment screen : settings.getSupportFragmentManager().getFragments()) {
            Fragment dialog = screen.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
            if (dialog != null) return (DialogFragment) dialog;
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Back pressed (key down, key up) on the dialog: it closes; returns how often its listener heard of it. */
    private static int backOn(DialogFragment shown) throws ReflectiveOperationException {
        // A one-element array, so the lambda can raise a count held in this frame.
        int[] heard = {0};
        Field listener = shown.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        // The proxy implements the field's own type: every call to a method whose name ends in
        // "Dismissed" is counted and every call returns null, so the listener's methods must not
        // return primitives.
        listener.set(shown, Proxy.newProxyInstance(listener.getType().getClassLoader(), new Class<?>[]{listener.getType()},
                (proxy, method, args) -> {
                    if (method.getName().endsWith("Dismissed")) heard[0]++;
                    return null;
                }));
        Dialog dialog = shown.getDialog();
        // Sends both ACTION_DOWN and ACTION_UP, as a real press does; one listener call across the
        // pair is the once-per-press rule.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) dialog.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
        // Idling lets the dismissal run before isShowing is checked.
        Host.idle(300);
        assertFalse(dialog.isShowing());
        return heard[0];
    }
}
