package it.valrebex.app.smartstoves.upgrade;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 28 (the firmware catalogue) and 29 (the upgrade of a box), from the signed-in start. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private static final String PROMPT = "Firmware upgrade required: tap to upgrade";

    @Rule
    public final Host host = new Host();

    @Before
    public void start() {
        Host.joinWifi("HomeNet");
        host.signIn("anna@home.example", "secret123");
    }

    @Test
    public void refreshDownloadsTheNewerCatalogueOnce() throws Exception {
        publish("1.1.0", true);
        launch();
        Host.idleUntil(() -> FirmwareManager.Companion.getINSTANCE().getAvailableVersion().toString().equals("1.1.0"), 10000);
        assertEquals("firmware develop_plug 1.1.0\n", served("update/develop_plug.bin"));

        // The same version again (its file ends with a newline): nothing is downloaded.
        host.cloud.firmwareFiles.put("develop_plug.bin", "rebuilt".getBytes(StandardCharsets.UTF_8));
        awayAndBack();
        Host.idle(2000);
        assertEquals("firmware develop_plug 1.1.0\n", served("update/develop_plug.bin"));

        // A newer one that fails to download (a file is missing): the bundled firmware is served, and its version told.
        publish("1.2.0", true);
        host.cloud.firmwareFiles.remove("myboard.sh");
        awayAndBack();
        Host.idleUntil(() -> FirmwareManager.Companion.getINSTANCE().getAvailableVersion().toString().equals("1.0.0"), 10000);
        assertFalse(served("update/develop_plug.bin").contains("1.2.0"));
    }

    @Test
    public void upgradeWalksTheFiveStepsAndTheStoveReportsTheNewVersion() throws Exception {
        publish("1.1.0", true);
        MainActivity main = launch();
        UpgradeActivity upgrade = openUpgrade(main);

        // A resume while the box reboots (the screen was off) keeps the update and its steps.
        Host.idleUntil(() -> upgrade.findViewById(R.id.upgradeStep4CompletedImage).isShown(), 15000);
        awayAndBack();
        Host.idle(500);
        assertTrue(upgrade.findViewById(R.id.upgradeStep4CompletedImage).isShown());

        AlertDialogView completed = dialog(upgrade, null);
        assertEquals("Update completed", completed.title);
        for (int id : new int[]{R.id.upgradeStep1CompletedImage, R.id.upgradeStep2CompletedImage, R.id.upgradeStep3CompletedImage,
                R.id.upgradeStep4CompletedImage, R.id.upgradeStep5CompletedImage}) {
            assertTrue(upgrade.findViewById(id).isShown());
        }
        assertArrayEquals(host.cloud.firmwareFiles.get("develop_plug.bin"), host.stove.uploads.get("develop_plug.bin"));
        assertEquals("1.1.0", host.stove.stdt.get("SYSTEM"));

        // OK returns result 100: the list, scanned again, no longer asks for an upgrade.
        completed.view.findViewById(R.id.dialogPositiveButton).performClick();
        Host.idle(200);
        assertTrue(upgrade.isFinishing());
        back();
        Host.idleUntil(() -> Host.texts(main).contains("Living room"), 15000);
        assertFalse(Host.texts(main).contains(PROMPT));
    }

    @Test
    public void failuresOfferRetryOrExit() throws Exception {
        publish("1.1.0", false);
        UpgradeActivity upgrade = openUpgrade(launch());

        // The firmware does not match its .md5: the box refuses it.
        AlertDialogView error = dialog(upgrade, null);
        assertEquals("The firmware update failed.", error.message);
        assertEquals("1.0.0", host.stove.stdt.get("SYSTEM"));
        error.view.findViewById(R.id.dialogNegativeButton).performClick();
        Host.idle(200);
        assertTrue(upgrade.isFinishing());
        back();

        // A box type with no firmware.
        host.stove.stdt.put("CBTYPE", "omni-x");
        assertEquals("This box type is not supported.", dialog(open(UpgradeActivity.class, upgrade.getIntent()), null).message);
        back();

        // A box that is not reachable; Retry once it is back reaches it.
        host.stove.stdt.put("CBTYPE", "miniembplug");
        host.stove.stop();
        upgrade = open(UpgradeActivity.class, upgrade.getIntent());
        error = dialog(upgrade, null);
        assertEquals("The box could not be reached.", error.message);
        host.stove.start();
        error.view.findViewById(R.id.dialogPositiveButton).performClick();
        assertEquals("The firmware update failed.", dialog(upgrade, error.view).message);
    }

    /**
     * From the list's upgrade prompt to the upgrade screen, with the list's activity stopped meanwhile.
     * The prompt comes with the first scan after the catalogue's download, at most one 15 s rescan later.
     */
    private static UpgradeActivity openUpgrade(MainActivity main) {
        Host.idleUntil(() -> Host.texts(main).contains(PROMPT), 30000);
        tap(main, PROMPT);
        return next(UpgradeActivity.class);
    }

    /** The catalogue at the user's firmware URL: every file names its version; the plug .md5 matches or not. */
    private void publish(String version, boolean plugMd5Matches) throws Exception {
        for (String kind : Arrays.asList("plug", "unplug")) {
            byte[] bin = ("firmware develop_" + kind + " " + version + "\n").getBytes(StandardCharsets.UTF_8);
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bin)));
            if (kind.equals("plug") && !plugMd5Matches) md5 = md5.replace(md5.charAt(0), md5.charAt(0) == '0' ? '1' : '0');
            host.cloud.firmwareFiles.put("develop_" + kind + ".bin", bin);
            host.cloud.firmwareFiles.put("develop_" + kind + ".md5", (md5 + "  develop_" + kind + ".bin\n").getBytes(StandardCharsets.UTF_8));
        }
        host.cloud.firmwareFiles.put("upgrade.sh", "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        host.cloud.firmwareFiles.put("myboard.sh", "#!/bin/sh\n".getBytes(StandardCharsets.UTF_8));
        host.cloud.firmwareFiles.put("develop.VERSION", (version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String served(String path) throws Exception {
        return new String(FirmwareManager.Companion.getINSTANCE().firmwareInputStream(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static final class AlertDialogView {
        final View view;
        final String title, message;

        AlertDialogView(View view) {
            this.view = view;
            title = ((TextView) view.findViewById(R.id.dialogTitleText)).getText().toString();
            message = ((TextView) view.findViewById(R.id.dialogMessageText)).getText().toString();
        }
    }

    /** Waits for the upgrade screen's dialog (another than the one given). */
    private static AlertDialogView dialog(UpgradeActivity upgrade, View previous) {
        View[] found = new View[1];
        Host.idleUntil(() -> {
            Fragment screen = upgrade.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            Fragment dialog = screen.getChildFragmentManager().findFragmentByTag("AlertDialogFragment");
            found[0] = dialog == null ? null : dialog.getView();
            return found[0] != null && found[0] != previous;
        }, 30000);
        return new AlertDialogView(found[0]);
    }
}
