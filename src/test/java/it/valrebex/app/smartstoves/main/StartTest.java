package it.valrebex.app.smartstoves.main;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.auth.AuthActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartShowsOnboardingWhoseButtonOpensSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(200);
        assertTrue(Host.texts(main).contains("Sign in to Smart Stoves"));

        main.findViewById(R.id.onboardingAccessButton).performClick();
        Host.idle(200);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        Host.idle(200);
        assertTrue(auth.findViewById(R.id.signInSignInButton).isShown());
    }
}
