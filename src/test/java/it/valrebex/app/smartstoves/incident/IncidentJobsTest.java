package it.valrebex.app.smartstoves.incident;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.auth.AuthActivity;
import it.valrebex.app.smartstoves.controls.settings.SettingsActivity;
import it.valrebex.app.smartstoves.main.MainActivity;

import static it.valrebex.app.smartstoves.controls.settings.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncidentJobsTest {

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

    /** Job 25: list → support → "I own a stove" → product support → a request the cloud records, with the stoves' diagnostics. */
    @Test
    public void supportRequestReachesTheCloud() {
        ActivityController<MainActivity> main = stoveList(host, "Living room");
        tap(main.get(), "Support");
        tap(main.get(), "I own a stove");
        tap(main.get(), "Product support");
        Map<String, Object> incident = send(main.get(), "The stove does not light up");
        assertEquals("The stove does not light up", incident.get("content"));
        assertEquals("{type=AFTER_SALES, request_type=PRODUCT_SUPPORT}", incident.get("technical_informations").toString());
        assertTrue(diagnostics(incident).contains(host.stove.serialNumber()));
        Host.idleUntil(() -> dialogTexts().contains("Your request has been sent: our support will contact you soon."), 5000);
    }

    /** Job 25: the sign-in screen's support button writes a mail to support whose body holds the diagnostics. */
    @Test
    public void supportMailCarriesTheDiagnostics() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(300);
        main.get().findViewById(R.id.onboardingAccessButton).performClick();
        Host.idle(300);
        ActivityController<AuthActivity> auth = follow(main, AuthActivity.class);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        try {
            mail.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        appFor(mail);
        tap(auth.get(), "Support");
        Intent sent = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).matches("PLZ\\..+\\.CC"));
    }

    /** The request's type follows the choices: pre-sales with its category, box set-up, and support from a stove's settings. */
    @Test
    public void requestTypeFollowsTheChoice() {
        ActivityController<MainActivity> main = stoveList(host, "Living room");
        tap(main.get(), "Support");
        tap(main.get(), "Product information");
        Map<String, Object> presales = send(main.get(), "Which stove fits a small room?");
        assertEquals("{type=PRE_SALES, request_type=PRODUCT_INFORMATION}", presales.get("technical_informations").toString());
        assertEquals("", presales.get("additional_informations"));

        dialogOk();
        tap(main.get(), "I own a stove");
        tap(main.get(), "Connection box setup");
        Map<String, Object> box = send(main.get(), "The box does not join my Wi-Fi");
        assertEquals("{type=AFTER_SALES, request_type=CBOX_CONFIGURATION}", box.get("technical_informations").toString());

        dialogOk();
        up(main.get());
        up(main.get());
        listed(main.get(), "Living room");
        tap(main.get(), "Living room");
        menu(main.get(), R.id.actionAssetSettings);
        ActivityController<SettingsActivity> settings = follow(main, SettingsActivity.class);
        tap(settings.get(), "Support request");
        Host.idleUntil(() -> find(settings.get().getWindow().getDecorView(), "Send") != null, 5000);
        Map<String, Object> stove = send(settings.get(), "It shows error 3");
        assertEquals("{type=AFTER_SALES, request_type=PRODUCT_SUPPORT}", stove.get("technical_informations").toString());
        assertTrue(diagnostics(stove).contains("\"IGNITIONS\""));
    }

    private Map<String, Object> send(android.app.Activity activity, String text) {
        int before = host.cloud.incidents.size();
        ((android.widget.EditText) activity.findViewById(R.id.createIncidentContentText)).setText(text);
        tap(activity, "Send");
        Host.idleUntil(() -> host.cloud.incidents.size() > before, 5000);
        return host.cloud.incidents.get(before);
    }

    private static String diagnostics(Map<String, Object> incident) {
        String code = (String) incident.get("additional_informations");
        return new String(Base64.decode(code.substring("PLZ.".length(), code.length() - ".CC".length()), Base64.NO_WRAP));
    }
}
