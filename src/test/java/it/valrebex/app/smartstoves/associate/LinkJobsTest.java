package it.valrebex.app.smartstoves.associate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.wizard.WizardActivity;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 26: a stove linked to the account from the list, from its controls, and by its label through the associate screens. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {

    private static final String LINK_WARNING = "Tap to link this stove to your account";

    @Rule
    public final Host host = new Host();

    @Before
    public void start() {
        locationOn();
        host.signIn("anna@example.com", "secret12");
    }

    @Test
    public void linkFromTheListWithThePhonesPlace() {
        Host.joinWifi("HomeNet");
        MainActivity main = stoveList(LINK_WARNING);
        tap(main, LINK_WARNING);
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        assertEquals("45.95,12.66", host.cloud.linkPlaces.get(host.stove.serialNumber()));
        answer(true);
        listed(main, "Home network, linked");
        assertFalse(Host.texts(main).contains(LINK_WARNING));
    }

    /** Location off and left off: the stove is linked without the phone's place, and the list looks again each time it comes back. */
    @Test
    public void linkFromTheListWithLocationLeftOff() {
        Host.joinWifi("HomeNet");
        locationOff();
        MainActivity main = stoveList(LINK_WARNING);
        tap(main, LINK_WARNING);
        locationSettingsAnswered(false);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        answer(true);
        listed(main, "Home network, linked");
        host.stove.stdt.put("LABEL", "Kitchen");
        awayAndBack();
        Host.idleUntil(() -> Host.texts(main).contains("Kitchen"), 30000);
    }

    @Test
    public void linkFromTheControlsShowsTheStovesNameAgain() {
        Host.joinWifi("HomeNet");
        MainActivity main = stoveList("Living room");
        tap(main, "Living room");
        tap(main, LINK_WARNING);
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        answer(true);
        assertTrue(main.findViewById(R.id.assetNameText).isShown());
        assertFalse(Host.texts(main).contains(LINK_WARNING));
    }

    /** Off the home Wi-Fi: add a stove → scan → the label's link → the serial comes back (result 800) and is linked; the stove is then listed and commanded through the cloud. */
    @Test
    public void linkByTheLabelThroughTheAssociateScreens() {
        MainActivity main = stoveList("Add a stove");
        AssociateActivity associate = associateScreen(main);
        type(associate, R.id.associateScanSerialText, host.cloud.labelLink(host.stove));
        associate.findViewById(R.id.associateScanButton).performClick();
        Host.idleUntil(associate::isFinishing, 5000);
        back();
        fix(45.95, 12.66);
        Host.idleUntil(() -> host.cloud.links.containsKey(host.stove.serialNumber()), 5000);
        answer(true);
        listed(main, "Living room");
        tap(main, "Living room");
        Host.idleUntil(() -> Host.texts(main).contains("20°"), 5000);
    }

    /** An unknown serial typed on the associate screen links nothing and says why. */
    @Test
    public void anUnknownSerialIsRefused() {
        AssociateActivity associate = associateScreen(stoveList("Add a stove"));
        type(associate, R.id.associateScanSerialText, "LT209999999999999999999");
        associate.findViewById(R.id.associateScanButton).performClick();
        back();
        fix(45.95, 12.66);
        Host.idleUntil(() -> dialogTexts().contains("Error"), 5000);
        assertTrue(host.cloud.links.isEmpty());
    }

    /** A label link the cloud does not know links nothing and says why. */
    @Test
    public void anUnknownLabelLinkIsRefused() {
        AssociateActivity associate = associateScreen(stoveList("Add a stove"));
        type(associate, R.id.associateScanSerialText, RuntimeEnvironment.getApplication().getString(R.string.base_url) + "s/0badc0de");
        associate.findViewById(R.id.associateScanButton).performClick();
        dialogShowing("Unknown link");
        assertFalse(associate.isFinishing());
    }

    /** The list's add button → the wizard's scan → the associate screen. */
    private static AssociateActivity associateScreen(MainActivity main) {
        tap(main, "Add a stove");
        tap(next(WizardActivity.class), "Scan the stove");
        return next(AssociateActivity.class);
    }
}
