/*
 * Account-state tests on the main activity. An activation link opened as a VIEW intent activates
 * the account and signs in, while a session that the fake cloud expires signs the user out with a
 * notice. Both tests go through the UserManager singleton and the Host rule's fake cloud, which
 * records activation links and contacts.
 */
package it.valrebex.app.smartstoves.main;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.sdk.Language;
import it.valrebex.app.smartstoves.sdk.User;
import it.valrebex.app.smartstoves.sdk.UserManager;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MainAccountTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void activationLinkActivatesAndSignsIn() {
        // signed up as the sign-up screen does it
        UserManager.getInstance().signUp(new User.RegisterUser("marco@home.example", "pw1", "Marco", "Bianchi", null, false,
                Language.IT, "Italia", "Friuli", "Udine", "33100", "true", "true"), (user, e) -> { });
        Host.idleUntil(() -> host.cloud.lastActivationLink != null, 10000);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(host.cloud.lastActivationLink));
        // Launching MainActivity with the link as its data is what triggers the activation.
        MainActivity main = launch(MainActivity.class, link);
        dialogShowing("Your account is active: you can sign in now.");
        // The fake cloud holds a single contact, so its first value is the new account.
        assertEquals(true, host.cloud.contacts.values().iterator().next().get("activated"));
        assertEquals("marco@home.example", UserManager.getInstance().getCurrentUser().getEmail());
        answer(true);
        // After confirming, the test waits for the profile action that the signed-in main screen
        // shows.
        Host.idleUntil(() -> main.findViewById(R.id.actionProfile) != null, 10000);

        // a used link no longer activates
        open(MainActivity.class, link);
        dialogShowing("The account could not be activated.");
    }

    @Test
    public void expiredSessionSignsOutAndTellsSo() {
        host.signIn("anna@home.example", "secret");
        MainActivity main = launch();
        Host.idleUntil(() -> main.findViewById(R.id.actionProfile) != null, 10000);
        // Sessions expire only after the list has loaded, so the next request, made from the
        // profile screen, is the one refused.
        host.cloud.expireSessions();
        tap(main, "Profile");
        tap(main, R.id.userSettingsProfileText);
        dialogShowing("Your session has expired: please sign in again.");
        assertNull(UserManager.getInstance().getCurrentUser());
        answer(true);
        // After the notice, the main screen with its profile action is shown again.
        assertTrue(main.findViewById(R.id.actionProfile).isShown());
    }
}
