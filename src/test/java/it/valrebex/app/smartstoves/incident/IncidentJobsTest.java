/*
 * End-to-end tests of support requests, where the Host rule's fake cloud records each incident as
 * a map. send types the text, taps Send and waits for a new incident, then returns it. The checks
 * cover the content, the technical_informations type pair chosen by the menu path, and the stove
 * diagnostics that diagnostics decodes from additional_informations. One test instead checks the
 * mail intent started from the sign-in screen.
 */
package it.valrebex.app.smartstoves.incident;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.auth.AuthActivity;
import it.valrebex.app.smartstoves.controls.settings.SettingsActivity;
import it.valrebex.app.smartstoves.main.MainActivity;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncidentJobsTest {

    @Rule
    public final Host host = new Host();

    @Before
    public void start() {
        // Only the network is joined here: the tests that need an account sign in themselves, and
        // the mail test runs signed out.
        Host.joinWifi("HomeNet");
    }

    /** Job 25: list → support → "I own a stove" → product support → a request the cloud records, with the stoves' diagnostics. */
    @Test
    public void supportRequestReachesTheCloud() {
        host.signIn("anna@example.com", "secret12");
        MainActivity main = stoveList("Living room");
        tap(main, "Support");
        tap(main, "I own a stove");
        tap(main, "Product support");
        Map<String, Object> incident = send(main, "The stove does not light up");
        assertEquals("The stove does not light up", incident.get("content"));
        // Comparing toString ties the check to the map's key order as well as to its values.
        assertEquals("{type=AFTER_SALES, request_type=PRODUCT_SUPPORT}", incident.get("technical_informations").toString());
        // The decoded diagnostics must include the stove's serial.
        assertTrue(diagnostics(incident).contains(host.stove.serialNumber()));
        Host.idleUntil(() -> dialogTexts().contains("Your request has been sent: our support will contact you soon."), 5000);
    }

    /** Job 25: the sign-in screen's support button writes a mail to support. */
    @Test
    public void supportButtonWritesToSupport() {
        MainActivity main = launch();
        tap(main, R.id.onboardingAccessButton);
        AuthActivity auth = next(AuthActivity.class);
        // An app that handles SEND with a mail MIME type lets the support tap resolve; addDataType
        // throws a checked exception, so it is turned into a test failure.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        try {
            mail.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        appFor(mail);
        tap(auth, "Support");
        Intent sent = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Smart Stoves support request", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The request's type follows the choices: pre-sales with its category, box set-up, and support from a stove's settings. */
    @Test
    public void requestTypeFollowsTheChoice() {
        host.signIn("anna@example.com", "secret12");
        MainActivity main = stoveList("Living room");
        tap(main, "Support");
        tap(main, "Product information");
        Map<String, Object> presales = send(main, "Which stove fits a small room?");
        assertEquals("{type=PRE_SALES, request_type=PRODUCT_INFORMATION}", presales.get("technical_informations").toString());
        // A pre-sales request carries an empty additional_informations, so it has no diagnostics.
        assertEquals("", presales.get("additional_informations"));

        // Closes the confirmation dialog before the next choice is made.
        answer(true);
        tap(main, "I own a stove");
        tap(main, "Connection box setup");
        Map<String, Object> box = send(main, "The box does not join my Wi-Fi");
        assertEquals("{type=AFTER_SALES, request_type=CBOX_CONFIGURATION}", box.get("technical_informations").toString());

        answer(true);
        // Two up presses leave the support screens and return to the stove list.
        up(main);
        up(main);
        listed(main, "Living room");
        tap(main, "Living room");
        menu(main, R.id.actionAssetSettings);
        SettingsActivity settings = next(SettingsActivity.class);
        tap(settings, "Support request");
        // The request form opened from the settings loads asynchronously, so the test waits for
        // its Send text before typing.
        Host.idleUntil(() -> Host.texts(settings).contains("Send"), 5000);
        Map<String, Object> stove = send(settings, "It shows error 3");
        assertEquals("{type=AFTER_SALES, request_type=PRODUCT_SUPPORT}", stove.get("technical_informations").toString());
        // Diagnostics sent from the settings include the counters, as the quoted IGNITIONS key in
        // the decoded JSON text shows.
        assertTrue(diagnostics(stove).contains("\"IGNITIONS\""));
    }

    private Map<String, Object> send(android.app.Activity activity, String text) {
        // The count taken before sending is both the wait condition and the index of the new
        // incident, so the fake cloud must append incidents in the order they arrive.
        int before = host.cloud.incidents.size();
        type(activity, R.id.createIncidentContentText, text);
        tap(activity, "Send");
        Host.idleUntil(() -> host.cloud.incidents.size() > before, 5000);
        return host.cloud.incidents.get(before);
    }

    /**
     * Strips a four-character prefix and a three-character suffix from around the Base64 payload,
     * then decodes it without line wrapping; the value must carry both markers.
     */
    private static String diagnostics(Map<String, Object> incident) {
        String code = (String) incident.get("additional_informations");
        return new String(Base64.decode(code.substring("PLZ.".length(), code.length() - ".CC".length()), Base64.NO_WRAP));
    }
}
