/*
 * Drives sign-in, sign-up, password recovery and password change end to end under Robolectric,
 * against the fake cloud kept by the Host rule. Each test reaches the sign-in screen through
 * signInScreen, types fields and taps buttons through the Screen helpers, and waits with
 * Host.idleUntil for the cloud's replies. The tests then check three things: what the screens
 * show, what the cloud's contacts hold, and that no password is left in the app's or the SDK's
 * shared preferences.
 */
package it.valrebex.app.smartstoves.auth;

import android.app.Activity;
import android.util.Base64;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.User;
import it.valrebex.app.smartstoves.sdk.UserManager;
import it.valrebex.app.smartstoves.utils.Defaults;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {

    /**
     * JUnit runs this rule around each test; host.cloud holds the contacts, links and the last
     * temporary password or activation link that the tests read back.
     */
    @Rule
    public final Host host = new Host();

    /** Start → onboarding → the sign-in screen. */
    private static AuthActivity signInScreen() {
        // With no one signed in, the launch shows onboarding, so its access button is the way to
        // the sign-in screen; next then returns the AuthActivity that the tap started.
        MainActivity main = launch();
        tap(main, R.id.onboardingAccessButton);
        return next(AuthActivity.class);
    }

    /**
     * Fills both fields and taps, but waits for nothing, so each caller waits for the sign-in
     * itself or checks the dialog that follows.
     */
    private static void signIn(Activity auth, String username, String password) {
        type(auth, R.id.signInUsernameText, username);
        type(auth, R.id.signInPasswordText, password);
        tap(auth, R.id.signInSignInButton);
    }

    @Test
    public void signInShowsTheStoveListAndRemembersTheUsername() {
        // The cloud must know the contact before the sign-in, or the server answers with its
        // wrong-credentials message.
        host.cloud.addContact("anna@home.example", "secret");
        AuthActivity auth = signInScreen();
        signIn(auth, "anna@home.example", "secret");
        // The profile action appears in the auth activity's views only once the signed-in screen
        // is up, so this wait marks a finished sign-in.
        Host.idleUntil(() -> auth.findViewById(R.id.actionProfile) != null, 10000);
        assertEquals("anna@home.example", UserManager.getInstance().getCurrentUser().getEmail());
        // The password must never be stored under the app's "password" key.
        assertNull(Defaults.INSTANCE.getSharedPreferences().getString("password", null));

        // signed out by the SDK (as when the session ends), told also to a listener that leaves then
        StringBuilder heard = new StringBuilder();
        // This listener removes itself while it is being notified; the assertion below still
        // expects the second listener to be called after it, in the order they were added.
        UserManager.addOnUserChangedListener(new UserManager.OnUserChangedListener() {
            @Override
            public void onUserChanged(User oldUser, User newUser) {
                heard.append("leaves ");
                UserManager.removeOnUserChangedListener(this);
            }
        });
        UserManager.addOnUserChangedListener((oldUser, newUser) -> heard.append("stays "));
        UserManager.getInstance().signOut();
        assertEquals("leaves stays ", heard.toString());
        // the next sign-in screen is filled in with the username; the password is typed again
        MainActivity main = open(MainActivity.class, null);
        tap(main, R.id.onboardingAccessButton);
        AuthActivity again = next(AuthActivity.class);
        // The username comes back prefilled but the password field is empty, which matches the
        // earlier check that no password was stored.
        assertEquals("anna@home.example", ((TextView) again.findViewById(R.id.signInUsernameText)).getText().toString());
        assertEquals("", ((TextView) again.findViewById(R.id.signInPasswordText)).getText().toString());
        type(again, R.id.signInPasswordText, "secret");
        tap(again, R.id.signInSignInButton);
        Host.idleUntil(() -> UserManager.getInstance().getCurrentUser() != null, 10000);
    }

    @Test
    public void signUpWithPickersCreatesAnInactiveContact() {
        AuthActivity auth = signInScreen();
        tap(auth, R.id.signInSignUpButton);
        type(auth, R.id.signUpFirstnameText, "Marco");
        type(auth, R.id.signUpLastnameText, "Bianchi");
        type(auth, R.id.signUpEmailText, "marco@home.example");
        type(auth, R.id.signUpPasswordText, "pw1");
        type(auth, R.id.signUpConfirmPasswordText, "pw1");
        // Picking "Deutsch" is stored on the contact as the language code "DE", as asserted below.
        tap(auth, R.id.signUpLanguageText);
        pick("Deutsch");
        // the first country and county, centred in their sheets already
        tap(auth, R.id.signUpCountryText);
        pick("Italia");
        tap(auth, R.id.signUpCountyText);
        pick("Lombardia");
        // The country sheet is reopened, the user leaves and returns, and the same country is
        // picked again; the county picked before must still be there afterwards.
        tap(auth, R.id.signUpCountryText);
        awayAndBack();
        pick("Italia");
        type(auth, R.id.signUpCityText, "Milano");
        type(auth, R.id.signUpPostalCodeText, "20121");
        // Only the main and technical boxes are ticked, so marketing is sent as false.
        tap(auth, R.id.privacyMainCheckBox);
        tap(auth, R.id.privacyTechCheckBox);
        tap(auth, R.id.signUpSignUpButton);
        dialogShowing("Registration completed: check your e-mail and open the activation link.");
        answer(true);
        assertTrue(auth.isFinishing());

        // No contact was added beforehand, so the only contact the cloud holds is the one just
        // signed up.
        Map<String, Object> contact = host.cloud.contacts.values().iterator().next();
        assertEquals(false, contact.get("activated"));
        assertEquals("DE", contact.get("language"));
        assertEquals("{technical=true, marketing=false}", contact.get("privacy_informations").toString());
        assertEquals("{country=Italia, county=Lombardia, city=Milano, postalcode=20121}", contact.get("additional_informations").toString());
        assertTrue(host.cloud.lastActivationLink.startsWith("http://127.0.0.1:18080/activate/"));
    }

    @Test
    public void recoverPasswordSetsATemporaryOne() {
        host.cloud.addContact("anna@home.example", "secret");
        AuthActivity auth = signInScreen();
        tap(auth, R.id.signInRecoveryPasswordText);
        type(auth, R.id.recoveryUsernameText, "anna@home.example");
        tap(auth, R.id.recoveryRecoveryButton);
        dialogShowing("We have sent you the instructions to reset your password.");
        answer(true);
        // After the recovery dialog's OK the sign-in form is shown again, ready for the temporary
        // password.
        assertTrue(auth.findViewById(R.id.signInSignInButton).isShown());

        signIn(auth, "anna@home.example", host.cloud.lastTemporaryPassword);
        Host.idleUntil(() -> UserManager.getInstance().getCurrentUser() != null, 10000);
    }

    @Test
    public void changePasswordFromUserSettings() {
        host.signIn("anna@home.example", "secret");
        MainActivity main = launch();
        // The username is set by hand because this test never types it on the sign-in screen.
        Defaults.INSTANCE.set("username", "anna@home.example");
        tap(main, "Profile");
        tap(main, R.id.userSettingsChangePasswordText);
        type(main, R.id.changePasswordOldPasswordText, "secret");
        type(main, R.id.changePasswordNewPasswordText, "fresh");
        type(main, R.id.changePasswordConfirmNewPasswordText, "fresh");
        tap(main, R.id.changePasswordChangeButton);
        dialogShowing("Your password has been changed.");
        answer(true);
        assertEquals("fresh", host.cloud.contacts.values().iterator().next().get("password"));
        // the new password is kept neither by the app nor by the SDK (whose cached users are Base64 text)
        assertNull(Defaults.INSTANCE.getSharedPreferences().getString("password", null));
        // Every value the SDK keeps, apart from tokenCached, is read as a Base64 string (flag 0 is
        // the default alphabet) and decoded. A value that is not a string, or not valid Base64,
        // fails the test.
        for (Map.Entry<String, ?> kept : main.getSharedPreferences("it.valrebex.app.smartstove.sdk.userManager", 0).getAll().entrySet()) {
            if (!kept.getKey().equals("tokenCached")) assertFalse(new String(Base64.decode((String) kept.getValue(), 0)).contains("fresh"));
        }
    }

    @Test
    public void errorsShowTheServersMessageOrTheFieldsError() {
        // Covers the three kinds of error: a local dialog for an empty username, the server's own
        // message for bad credentials, and a field error for an empty current password.
        host.cloud.addContact("anna@home.example", "secret");
        AuthActivity auth = signInScreen();
        tap(auth, R.id.signInSignInButton);
        dialogShowing("Enter your username.");
        answer(true);
        signIn(auth, "anna@home.example", "wrong");
        dialogShowing("Wrong e-mail, phone or password");
        answer(true);
        assertNull(UserManager.getInstance().getCurrentUser());

        signIn(auth, "anna@home.example", "secret");
        Host.idleUntil(() -> UserManager.getInstance().getCurrentUser() != null, 10000);
        Host.idleUntil(() -> auth.findViewById(R.id.actionProfile) != null, 10000);
        tap(auth, "Profile");
        tap(auth, R.id.userSettingsChangePasswordText);
        tap(auth, R.id.changePasswordChangeButton);
        // An empty current password is reported on its input layout, not in a dialog.
        assertEquals("Enter your current password.", ((android.support.design.widget.TextInputLayout)
                auth.findViewById(R.id.changePasswordOldPasswordInputLayout)).getError().toString());
        type(auth, R.id.changePasswordOldPasswordText, "wrong");
        type(auth, R.id.changePasswordNewPasswordText, "fresh");
        type(auth, R.id.changePasswordConfirmNewPasswordText, "fresh");
        tap(auth, R.id.changePasswordChangeButton);
        dialogShowing("The current password is wrong");
        // The refused change leaves the stored password as it was.
        assertEquals("secret", host.cloud.contacts.values().iterator().next().get("password"));
    }
}
