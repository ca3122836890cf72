package it.valrebex.app.smartstoves;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.valrebex.app.smartstoves.main.MainActivity;

/**
 * The start (README): the host's part and no more. Starts the stand-ins, connects the phone to the
 * home Wi-Fi, launches MainActivity as the launcher does (SSApplication comes from the manifest),
 * and prints what the first screen shows. Run it with `./build.sh -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final Host host = new Host();

    @Test
    public void start() {
        Host.joinWifi("HomeNet");
        // the stove's box is in reach: its own access point shows in the phone's scans (the wizard joins it)
        Host.scanFinds("connbox12345");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Screen.launch(MainActivity.class, launcher);
        System.out.println("==== The first screen shows:");
        for (String text : Host.texts(activity)) System.out.println("  " + text);
        System.out.println("====");
    }
}
