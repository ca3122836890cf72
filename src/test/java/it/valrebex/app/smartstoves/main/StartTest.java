/*
 * Launching signed out shows the onboarding text, and its access button starts AuthActivity with
 * the sign-in button visible.
 */
package it.valrebex.app.smartstoves.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.auth.AuthActivity;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartShowsOnboardingWhoseButtonOpensSignIn() {
        MainActivity main = launch();
        assertTrue(Host.texts(main).contains("Sign in to Smart Stoves"));

        tap(main, R.id.onboardingAccessButton);
        // The main activity finishes instead of staying under the sign-in screen.
        assertTrue(main.isFinishing());
        AuthActivity auth = next(AuthActivity.class);
        assertTrue(auth.findViewById(R.id.signInSignInButton).isShown());
    }
}
