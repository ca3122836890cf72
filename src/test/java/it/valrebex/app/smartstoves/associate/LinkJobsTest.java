package it.valrebex.app.smartstoves.associate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.wizard.WizardActivity;

import static it.valrebex.app.smartstoves.controls.settings.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 26: a stove linked to the account from the list, from its controls, and by its label through the associate screens. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {

    private static final String LINK_WARNING = "Tap to link this stove to your account";

    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        locationOn();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void linkFromTheListWithThePhonesPlace() {
        Host.joinWifi("HomeNet");
        ActivityController<MainActivity> main = stoveList(host, LINK_WARNING);
        tap(main.get(), LINK_WARNING);
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        assertEquals("45.95,12.66", host.cloud.linkPlaces.get(host.stove.serialNumber()));
        dialogOk();
        listed(main.get(), "Home network, linked");
        assertFalse(Host.texts(main.get()).contains(LINK_WARNING));
    }

    @Test
    public void linkFromTheControlsShowsTheStovesNameAgain() {
        Host.joinWifi("HomeNet");
        ActivityController<MainActivity> main = stoveList(host, "Living room");
        tap(main.get(), "Living room");
        tap(main.get(), LINK_WARNING);
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        dialogOk();
        assertTrue(main.get().findViewById(R.id.assetNameText).isShown());
        assertFalse(Host.texts(main.get()).contains(LINK_WARNING));
    }

    /** Off the home Wi-Fi: add a stove → scan → the label's link → the serial comes back (result 800) and is linked; the stove is then listed and commanded through the cloud. */
    @Test
    public void linkByTheLabelThroughTheAssociateScreens() {
        ActivityController<MainActivity> main = stoveList(host, "Add a stove");
        tap(main.get(), "Add a stove");
        ActivityController<WizardActivity> wizard = follow(main, WizardActivity.class);
        tap(wizard.get(), "Scan the stove");
        ActivityController<AssociateActivity> associate = follow(wizard, AssociateActivity.class);
        type(associate.get(), R.id.associateScanSerialText, host.cloud.labelLink(host.stove));
        associate.get().findViewById(R.id.associateScanButton).performClick();
        Host.idleUntil(() -> associate.get().isFinishing(), 5000);
        back(associate, main);
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        dialogOk();
        listed(main.get(), "Living room");
        tap(main.get(), "Living room");
        Host.idleUntil(() -> Host.texts(main.get()).contains("20°"), 5000);
    }

    /** An unknown serial typed on the associate screen links nothing and says why. */
    @Test
    public void anUnknownSerialIsRefused() {
        ActivityController<MainActivity> main = stoveList(host, "Add a stove");
        tap(main.get(), "Add a stove");
        ActivityController<WizardActivity> wizard = follow(main, WizardActivity.class);
        tap(wizard.get(), "Scan the stove");
        ActivityController<AssociateActivity> associate = follow(wizard, AssociateActivity.class);
        type(associate.get(), R.id.associateScanSerialText, "LT209999999999999999999");
        associate.get().findViewById(R.id.associateScanButton).performClick();
        back(associate, main);
        fix(45.95, 12.66);
        Host.idleUntil(() -> dialogTexts().contains("Error"), 5000);
        assertTrue(host.cloud.links.isEmpty());
    }
}
