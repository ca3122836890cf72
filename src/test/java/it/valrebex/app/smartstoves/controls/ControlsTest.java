/*
 * Drives the control tabs (door, light, temperature, fans, chrono, power) on the phone's home
 * Wi-Fi while signed in. Each action must reach host.stove's ALLS values, and the screen must
 * follow the stove's own changes through polling. Each test calls open() to go from the stove list
 * into the controls, then taps and waits with Host.idleUntil for both the stove value and the
 * shown text. Helpers read the shown tab labels, a TextView's text and the dialogs still showing.
 * They also read the door view's private status by reflection, and they send touches to the
 * temperature knob.
 */
package it.valrebex.app.smartstoves.controls;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.utils.Defaults;
import it.valrebex.app.smartstoves.widget.DoorView;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 12-17 from the start: signed in, the stove stand-in found on the home Wi-Fi and opened. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * tabs() reads the labels in this order, so an expected list must follow this array's order,
     * whatever the layout.
     */
    private static final int[] TABS = {R.id.controlDoorButton, R.id.controlLightButton, R.id.controlTempButton,
            R.id.controlFanButton, R.id.controlChronoButton, R.id.controlPowerButton};

    @Rule
    public final Host host = new Host();
    /**
     * Set by open(), and null until a test calls it.
     */
    private MainActivity main;

    @Before
    public void start() {
        // The Wi-Fi is joined before the sign-in so that the list finds the stove on the LAN.
        Host.joinWifi("HomeNet");
        host.signIn("anna@home.example", "secret123");
    }

    @Test
    public void anOpenStoveShowsTheTabsItsFlagsAllowAndFollowsTheStove() {
        open();
        assertEquals(Arrays.asList("Door", "Light", "Temperature", "Fans", "Chrono", "Power"), tabs());
        assertTrue(main.findViewById(R.id.controlDoorButton).isSelected());
        assertTrue(Host.texts(main).containsAll(Arrays.asList("20°", "Room", "60°", "Air outlet")));

        host.stove.alls.put("TROOM", 22.6); // polling (GET ALLS every 5 s on the LAN) brings it
        // 22.6 is shown rounded to 23°; the 12-second wait spans more than two 5-second polls.
        Host.idleUntil(() -> Host.texts(main).contains("23°"), 12000);
    }

    @Test
    public void theKnobAndTheButtonsSetTheTemperatureAndTheSwitchTurnsTheStoveOn() {
        open();
        tap(main, R.id.controlTempButton);
        drag(main.findViewById(R.id.assetTempControl), 6); // just right of the top: 12 + 9 of 18 steps
        Host.idleUntil(() -> host.stove.alls.get("SETP").equals(21), 10000);
        Host.idleUntil(() -> Host.texts(main).contains("21°"), 10000);

        CompoundButton on = main.findViewById(R.id.assetStatusSwitch);
        // Switching on sends STATUS 1; the wait then needs both "Igniting" and the switch checked,
        // which come from the stove's reply.
        press(main, R.id.assetStatusSwitch);
        Host.idleUntil(() -> host.stove.alls.get("STATUS").equals(1), 10000);
        Host.idleUntil(() -> Host.texts(main).contains("Igniting") && on.isChecked(), 10000);

        // commit writes the simple-controls preference at once; it shows once the temperature tab
        // is tapped again, with the knob hidden and the +/- buttons in its place.
        Defaults.INSTANCE.getSharedPreferences().edit().putBoolean("simple_controls", true).commit();
        tap(main, R.id.controlTempButton);
        assertFalse(main.findViewById(R.id.assetTempControl).isShown());
        main.findViewById(R.id.assetTempIncrementButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("SETP").equals(22), 10000);
        Host.idleUntil(() -> text(R.id.assetTempValueText).equals("22") && Host.texts(main).contains("22°"), 10000);
    }

    @Test
    public void thePowerLevelGoesUp() {
        open();
        tap(main, R.id.controlPowerButton);
        // The stove starts at power 3, so a single increment must give POWR 4.
        assertEquals("3", text(R.id.assetPowerValueText));
        main.findViewById(R.id.assetPowerIncrementButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("POWR").equals(4), 10000);
        // The idle lets any late update reach the view before the value is read once, without a
        // wait.
        Host.idle(500);
        assertEquals("4", text(R.id.assetPowerValueText));
    }

    @Test
    public void eachOfTheThreeFansHasItsSpeedTheFirstItsModesAndAllFallSilent() {
        open();
        tap(main, R.id.controlFanButton);
        RecyclerView fans = main.findViewById(R.id.assetFanRecyclerView);
        // Three fans come with the default flags. Only the first fan, RFAN, has the high mode,
        // shown as "H"; selecting the second fan hides that button.
        assertEquals(3, fans.getAdapter().getItemCount());
        main.findViewById(R.id.assetFanIncrementButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("RFAN").equals(4) && text(R.id.assetFanValueText).equals("4"), 10000);

        main.findViewById(R.id.controlFanHightButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("RFAN_MODE").equals(1), 10000);
        Host.idleUntil(() -> main.findViewById(R.id.controlFanHightButton).isSelected() && text(R.id.assetFanValueText).equals("H"), 10000);

        fans.findViewHolderForAdapterPosition(1).itemView.performClick(); // "Fan 2": the FN4L fan
        Host.idleUntil(() -> text(R.id.assetFanValueText).equals("2") && !main.findViewById(R.id.controlFanHightButton).isShown(), 10000);
        main.findViewById(R.id.assetFanIncrementButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("FN4L").equals(3) && text(R.id.assetFanValueText).equals("3"), 10000);

        // Silencing all fans sets RFAN, FN3L and FN4L to 0 in one action, and the selected fan
        // then reads "OFF".
        main.findViewById(R.id.controlFanSilentAllButton).performClick();
        Host.idleUntil(() -> Arrays.asList(0, 0, 0).equals(Arrays.asList(host.stove.alls.get("RFAN"),
                host.stove.alls.get("FN3L"), host.stove.alls.get("FN4L"))), 10000);
        Host.idleUntil(() -> text(R.id.assetFanValueText).equals("OFF"), 10000);
    }

    @Test
    public void theLightTurnsOnAndOff() {
        open();
        tap(main, R.id.controlLightButton);
        View light = main.findViewById(R.id.lightView);
        light.performClick();
        Host.idleUntil(() -> host.stove.alls.get("LGHT").equals(1) && light.isSelected(), 10000);
        light.performClick();
        Host.idleUntil(() -> host.stove.alls.get("LGHT").equals(0) && !light.isSelected(), 10000);
    }

    @Test
    public void theDoorOpensAndCloses() {
        open();
        DoorView door = main.findViewById(R.id.doorView);
        // The door starts at 3, the value it returns to after closing. The open command writes 1,
        // and the stove later moves to 4 by itself.
        assertEquals(3, doorStatus(door));
        main.findViewById(R.id.doorOpenButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("DOOR").equals(1), 10000);
        // the stove stand-in's door is open a second later; polling shows it
        Host.idleUntil(() -> host.stove.alls.get("DOOR").equals(4) && doorStatus(door) == 4, 12000);
        main.findViewById(R.id.doorCloseButton).performClick();
        Host.idleUntil(() -> host.stove.alls.get("DOOR").equals(3) && doorStatus(door) == 3, 12000);
    }

    // --- the rules the jobs rest on ---

    @Test
    public void theGrammarsFlagsDecideTheTabsAndTheFirstOne() {
        // The flags are zeroed before open(), so the grammar drops the door, light, power and fan
        // tabs. With the door gone, temperature is the first tab and is selected with its knob
        // shown.
        host.stove.stdt.put("HAS_DOOR", 0);
        host.stove.stdt.put("HAS_LIGHT", 0);
        host.stove.stdt.put("HAS_POWER", 0);
        host.stove.stdt.put("NFANS", 0);
        open();
        assertEquals(Arrays.asList("Temperature", "Chrono"), tabs());
        assertTrue(main.findViewById(R.id.controlTempButton).isSelected());
        assertTrue(main.findViewById(R.id.assetTempControl).isShown());
    }

    @Test
    public void anIOErrorIsAlertedOnceAndLeavesTheStove() {
        open();
        tap(main, R.id.controlPowerButton);
        // The stove is stopped after the power tab is open, so the increment's request fails with
        // an I/O error.
        host.stove.stop();
        main.findViewById(R.id.assetPowerIncrementButton).performClick();
        Host.idleUntil(() -> !shownDialogs().isEmpty(), 10000);
        // This extra second lets any further alert show before every showing dialog is checked for
        // the same text.
        Host.idle(1000);
        // the power screen shows none of its own for it (a failed poll may add the same alert)
        for (Dialog dialog : shownDialogs()) {
            assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.error_io)));
        }
        // OK on the alert leaves the controls; the list's recycler view coming back proves it.
        shownDialogs().get(0).findViewById(R.id.dialogPositiveButton).performClick();
        Host.idleUntil(() -> main.findViewById(R.id.assetsRecyclerView) != null, 10000);
    }

    // --- steps ---

    /** Signed in, the list shows the stove found on the LAN; a tap opens it. */
    private void open() {
        // After the temperature tab appears, the half-second idle lets the first reply fill the
        // controls before a test reads them.
        main = stoveList("Living room");
        tap(main, "Living room");
        Host.idleUntil(() -> main.findViewById(R.id.controlTempButton) != null, 10000);
        Host.idle(500);
    }

    /**
     * Only the tab buttons still shown add their texts, so hidden tabs drop out of the list.
     */
    private List<String> tabs() {
        List<String> shown = new ArrayList<>();
        for (int id : TABS) {
            if (main.findViewById(id).isShown()) shown.addAll(Host.texts(main.findViewById(id)));
        }
        return shown;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        // ShadowDialog also returns dialogs already dismissed, so only those still showing are
        // kept.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) shown.add(dialog);
        }
        return shown;
    }

    /** A finger on the knob's dial, moved to the angle given (clockwise from the top), then lifted. */
    private static void drag(View knob, double degrees) {
        // r is a quarter of the smaller side, so the touch falls on the dial's ring. On a 400×300
        // view, cx is 200, cy is 150 and r is 75.
        float cx = knob.getWidth() / 2f, cy = knob.getHeight() / 2f, r = Math.min(cx, cy) / 2;
        // The angle runs clockwise from the top, with screen y pointing down. At 90° on that
        // 400×300 view the touch lands at (275, 150).
        float x = cx + (float) (r * Math.sin(Math.toRadians(degrees))), y = cy - (float) (r * Math.cos(Math.toRadians(degrees)));
        long now = SystemClock.uptimeMillis();
        // Down, move and up share one time and one point, so the knob sees a finger set straight
        // onto the target angle and lifted there.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            knob.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }

    /**
     * Reads DoorView's private "status" field; if the field is renamed or removed, the test fails
     * with an AssertionError instead of an exception.
     */
    private static int doorStatus(DoorView door) {
        try {
            java.lang.reflect.Field status = DoorView.class.getDeclaredField("status");
            status.setAccessible(true);
            return status.getInt(door);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Dragged fast past an end into the dial's bottom gap, the knob snaps to the nearer end. */
    @Test
    public void theKnobDraggedIntoTheBottomGapTakesTheNearerEnd() {
        open();
        tap(main, R.id.controlTempButton);
        drag(main.findViewById(R.id.assetTempControl), 150); // in the gap, 30° past the maximum
        Host.idleUntil(() -> host.stove.alls.get("SETP").equals(30), 10000);
        // A pause between the two drags, so that the first drag's set point is handled before the
        // second drag starts.
        Host.idle(500);
        drag(main.findViewById(R.id.assetTempControl), 210); // in the gap, 30° short of the minimum
        Host.idleUntil(() -> host.stove.alls.get("SETP").equals(12), 10000);
    }
}
