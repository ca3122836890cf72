/*
 * Tests of the user settings reached through the Profile action: the simple-controls switch,
 * logging out, editing the profile and the privacy consents. The fixture signs in, keeps the
 * single contact map held by the fake cloud, and launches the main activity. The tests then read
 * that same map, which the cloud updates in place, to check what each save sent. text and checked
 * read the main activity's views by id.
 */
package it.valrebex.app.smartstoves.profile;

import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.UserManager;
import it.valrebex.app.smartstoves.utils.Defaults;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Rule
    public final Host host = new Host();
    private MainActivity main;
    /**
     * The fake cloud's single contact map, read after each save to see what was stored.
     */
    private Map<String, Object> contact;

    /** Signed in, started: the stove list; its Profile action opens the user settings. */
    @Before
    public void start() {
        host.signIn("anna@home.example", "secret");
        // Taken once, before launch: the checks below rely on the cloud changing this same map.
        contact = host.cloud.contacts.values().iterator().next();
        main = launch();
        // The profile action exists only once the list's menu is built, so the test waits for it
        // before tapping.
        Host.idleUntil(() -> main.findViewById(R.id.actionProfile) != null, 10000);
        tap(main, "Profile");
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((Checkable) main.findViewById(id)).isChecked();
    }

    @Test
    public void settingsSwitchSimpleControlsAndLogOut() {
        press(main, R.id.userSettingsSimpleControlsSwitch);
        // The switch is stored as the "simple_controls" preference, read here with false as the
        // default.
        assertTrue(Defaults.INSTANCE.getSharedPreferences().getBoolean("simple_controls", false));

        tap(main, R.id.userSettingsLogoutText);
        dialogShowing("Do you really want to log out?");
        answer(true);
        assertNull(UserManager.getInstance().getCurrentUser());
        // Logging out clears the current user and shows the sign-in form with an empty username.
        assertTrue(main.findViewById(R.id.signInSignInButton).isShown());
        assertEquals("", text(R.id.signInUsernameText));
    }

    @Test
    public void editProfileSavesAndReadsBack() {
        tap(main, R.id.userSettingsProfileText);
        // The profile data loads asynchronously, so the test idles before reading fields.
        Host.idle(1000);
        assertEquals("Anna", text(R.id.userProfileFirstnameText));
        assertEquals("English", text(R.id.userProfileLanguageText));
        type(main, R.id.userProfileFirstnameText, "Annalisa");
        tap(main, R.id.userProfileLanguageText);
        // Language, country and county come from pick lists; the language reaches the cloud as a
        // code, FR for Français.
        pick("Français");
        tap(main, R.id.userProfileCountryText);
        pick("France");
        tap(main, R.id.userProfileCountyText);
        pick("Bretagne");
        tap(main, R.id.userProfileSaveButton);
        Host.idleUntil(() -> main.findViewById(R.id.userSettingsProfileText) != null, 10000);
        assertEquals("Annalisa", contact.get("firstname"));
        assertEquals("FR", contact.get("language"));
        // City and postal code were not edited, so they keep their stored values.
        assertEquals("{country=France, county=Bretagne, city=Pordenone, postalcode=33170}", contact.get("additional_informations").toString());
        // the consents are kept
        assertEquals("{technical=true, marketing=true}", contact.get("privacy_informations").toString());

        tap(main, R.id.userSettingsProfileText);
        Host.idle(1000);
        assertEquals("Annalisa", text(R.id.userProfileFirstnameText));
        assertEquals("Français", text(R.id.userProfileLanguageText));
        assertEquals("Bretagne", text(R.id.userProfileCountyText));
    }

    @Test
    public void privacySwitchesUpdateAndWithdrawingDeletesTheAccount() {
        tap(main, R.id.userSettingsPrivacy);
        assertTrue(checked(R.id.privacyChangeTechSwitch));
        press(main, R.id.privacyChangeMarketSwitch);
        // Consents are stored as the strings "true" and "false", so the wait compares text; the
        // language must stay EN through the change.
        Host.idleUntil(() -> "false".equals(((Map<?, ?>) contact.get("privacy_informations")).get("marketing")), 10000);
        assertEquals("EN", contact.get("language"));

        press(main, R.id.privacyChangeMainSwitch);
        dialogShowing("Withdrawing the consent deletes your account. Continue?");
        // Refusing the confirmation leaves the main consent switch on.
        answer(false);
        assertTrue(checked(R.id.privacyChangeMainSwitch));
        press(main, R.id.privacyChangeMainSwitch);
        dialogShowing("Withdrawing the consent deletes your account. Continue?");
        answer(true);
        // Withdrawing deletes the account, and the test waits until the settings screen is back.
        Host.idleUntil(() -> main.findViewById(R.id.userSettingsPrivacy) != null, 10000);
        assertTrue(host.cloud.contacts.isEmpty());
        assertNull(UserManager.getInstance().getCurrentUser());
        // signed out, the profile screen closes itself
        tap(main, R.id.userSettingsProfileText);
        // Tapping the profile while signed out opens no profile form.
        assertNull(main.findViewById(R.id.userProfileFirstnameText));
        assertTrue(main.findViewById(R.id.userSettingsProfileText).isShown());
    }
}
