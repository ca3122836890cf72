/*
 * Drives the chrono tab and its settings screens. host.stove keeps the weekly timer as Base64 JSON
 * in host.stove.timer, and stoveTimer decodes it into a Chrono for comparison. slots renders a
 * day's slots as "start-end scenario" in minutes of the day, joined by ", ". Each test opens the
 * tab through openChrono, edits on a ChronoSettingsActivity and waits until the stove's timer
 * matches. When a test comes back to the tab, reload waits for the ChronoView to hold a new Chrono
 * instance.
 */
package it.valrebex.app.smartstoves.controls.chrono;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import it.valrebex.app.smartstoves.Host;
import it.valrebex.app.smartstoves.R;
import it.valrebex.app.smartstoves.Screen;
import it.valrebex.app.smartstoves.main.MainActivity;
import it.valrebex.app.smartstoves.sdk.Chrono;
import it.valrebex.app.smartstoves.widget.ChronoView;
import it.valrebex.app.smartstoves.widget.whell.WheelView;

import static it.valrebex.app.smartstoves.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 18-21 from the start: signed in, the stove found on the home Wi-Fi, opened, its chrono tab. */
@RunWith(RobolectricTestRunner.class)
public class ChronoJobsTest {
    @Rule
    public final Host host = new Host();
    /**
     * Set by openChrono and read by the helpers that follow.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        host.signIn("anna@example.com", "secret123");
        Host.joinWifi("HomeNet");
    }

    @Test
    public void theWeekIsTheStovesAndTurnsOnOnceConfirmed() {
        ChronoView week = openChrono();
        // Day "0" is Monday, and 420-540 is 07:00-09:00, the slot the slot screen shows later.
        assertEquals("420-540 comfort", slots(week.getChrono(), "0"));
        assertTrue(Host.texts(main).contains("Chrono off"));

        // Back on the confirm dialog leaves it off; OK turns it on
        press(main, R.id.chronoStatusSwitch);
        // Back is sent to the confirm dialog as a key down and a key up; it must dismiss the
        // dialog and leave the chrono off.
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle(200);
        assertTrue(Host.texts(main).contains("Chrono off"));
        press(main, R.id.chronoStatusSwitch);
        answer(true);
        Host.idleUntil(() -> stoveTimer().isEnabled(), 10000);

        // After leaving and returning, the tab reloads from the stove and must show the chrono on.
        assertTrue(reload().getChrono().isEnabled());
        assertTrue(Host.texts(main).contains("Chrono on"));
    }

    @Test
    public void aSlotIsEditedAnotherAddedOverItAndOneDeleted() {
        // Minute 480 (08:00) on Monday falls inside the 07:00-09:00 slot, so the tap opens that
        // slot.
        tapWeek(openChrono(), 0, 480);
        ChronoSettingsActivity slot = next(ChronoSettingsActivity.class);
        assertTrue(Host.texts(slot).containsAll(Arrays.asList("Monday", "Time slot 1 of 1", "Start - 07:00", "End - 09:00")));

        // End hour item 10 and minute item 2 give 10:30, that is 630 minutes, so the minute items
        // step by 15: 10×60 + 2×15 = 630.
        wheel(slot, R.id.chronoScheduleEndHour).setCurrentItem(10, true);
        wheel(slot, R.id.chronoScheduleEndMinutes).setCurrentItem(2, true);
        slot.findViewById(R.id.chronoScheduleWarm).performClick();
        slot.findViewById(R.id.chronoScheduleSave).performClick();
        Host.idleUntil(() -> slots(stoveTimer(), "0").equals("420-630 warm"), 10000);

        // The new 09:00-12:00 economy slot overlaps the warm one, which is cut back to 420-540 on
        // the stove.
        slot.findViewById(R.id.chronoScheduleNew).performClick();
        wheel(slot, R.id.chronoScheduleStartHour).setCurrentItem(9, true);
        wheel(slot, R.id.chronoScheduleEndHour).setCurrentItem(12, true);
        slot.findViewById(R.id.chronoScheduleEconomy).performClick();
        slot.findViewById(R.id.chronoScheduleSave).performClick();
        Host.idleUntil(() -> slots(stoveTimer(), "0").equals("420-540 warm, 540-720 economy"), 10000);

        Host.idleUntil(() -> Host.texts(slot).contains("Time slot 1 of 2"), 5000);
        // The screen is on slot 1 of 2, the warm one, so the delete leaves only the economy slot.
        slot.findViewById(R.id.chronoScheduleDelete).performClick();
        answer(true);
        Host.idleUntil(() -> slots(stoveTimer(), "0").equals("540-720 economy"), 10000);

        slot.findViewById(R.id.chronoScheduleClose).performClick();
        assertEquals("540-720 economy", slots(back(slot).getChrono(), "0"));
    }

    @Test
    public void aDayIsCopiedToTheDaysPicked() {
        openChrono();
        tap(main, "Copy a day");
        ChronoSettingsActivity copy = next(ChronoSettingsActivity.class);
        ChronoView days = copy.findViewById(R.id.chronoChronoCopyView);

        // As the checks below show, the first tap picks Monday as the source, and the next two
        // pick Wednesday and Friday as targets.
        tapWeek(days, 0, 0);
        tapWeek(days, 2, 0);
        tapWeek(days, 4, 0);
        copy.findViewById(R.id.chronoCopyButton).performClick();
        Host.idleUntil(() -> slots(stoveTimer(), "4").equals("420-540 comfort"), 10000);
        assertEquals("420-540 comfort", slots(stoveTimer(), "2"));

        Chrono week = back(copy).getChrono();
        assertEquals("420-540 comfort", slots(week, "2"));
        assertEquals("420-540 comfort", slots(week, "4"));
    }

    /** A copy the stove does not take (it went away) is said so, and the screen stays with the copy. */
    @Test
    public void aCopyThatFailsKeepsTheScreen() {
        openChrono();
        tap(main, "Copy a day");
        ChronoSettingsActivity copy = next(ChronoSettingsActivity.class);
        tapWeek(copy.findViewById(R.id.chronoChronoCopyView), 0, 0);
        tapWeek(copy.findViewById(R.id.chronoChronoCopyView), 2, 0);
        // The stove is stopped before the copy, so the copy's request fails and an error dialog
        // must show.
        host.stove.stop();
        copy.findViewById(R.id.chronoCopyButton).performClick();
        Host.idleUntil(() -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains("Error")), 10000);
        Host.idle(500);
        assertFalse(copy.isFinishing());
    }

    @Test
    public void scenarioSetPointsAndSwitchesAreSaved() {
        openChrono();
        ChronoSettingsActivity scenarios = openScenarios();
        RecyclerView warm = scenarios.findViewById(R.id.chronoScenariosWarmRecyclerView);
        CompoundButton syncClock = scenarios.findViewById(R.id.scenarioSyncClockSwitch);
        CompoundButton ecoStart = scenarios.findViewById(R.id.scenarioEcoStartSwitch);
        // The warm carousel starts at 23° and both switches start off.
        assertEquals("23°", centred(warm));
        assertTrue(!syncClock.isChecked() && !ecoStart.isChecked());

        // the stand-in's maximum set point is 30, the last of 12..30
        warm.smoothScrollToPosition(warm.getAdapter().getItemCount() - 1);
        Host.idleUntil(() -> "30°".equals(centred(warm)), 10000);
        press(scenarios, R.id.scenarioSyncClockSwitch);
        press(scenarios, R.id.scenarioEcoStartSwitch);
        scenarios.findViewById(R.id.chronoScenariosSave).performClick();
        // The set point comes back from the stove's timer as the string "30".
        Host.idleUntil(() -> stoveTimer().getScenario("warm").getSetpoint().equals("30"), 10000);
        assertTrue(stoveTimer().isSyncClockEnabled() && stoveTimer().isEcoStartEnabled());

        back(scenarios);
        scenarios = openScenarios();
        assertEquals("30°", centred(scenarios.findViewById(R.id.chronoScenariosWarmRecyclerView)));
        assertTrue(((CompoundButton) scenarios.findViewById(R.id.scenarioSyncClockSwitch)).isChecked());
    }

    /** Schedule rules on the slot screen: an end before the start is refused, all day is 00:00-24:00. */
    @Test
    public void theSlotScreenRefusesAnEndBeforeTheStartAndSavesAllDayAsTheWholeDay() {
        // Tuesday at minute 600 has no slot, so the tap opens a new one.
        tapWeek(openChrono(), 1, 600);
        ChronoSettingsActivity slot = next(ChronoSettingsActivity.class);
        assertTrue(Host.texts(slot).containsAll(Arrays.asList("Tuesday", "New time slot")));

        // With the start moved to 10:00, the save is refused by a dialog.
        wheel(slot, R.id.chronoScheduleStartHour).setCurrentItem(10, true);
        slot.findViewById(R.id.chronoScheduleSave).performClick();
        assertTrue(dialogTexts().contains("The end must come after the start."));
        answer(true);

        // All day sets the start to 00:00 and the end to 24, with a single end-minute item, so the
        // slot is saved as 0-1440; Monday stays as it was.
        press(slot, R.id.chronoAllDaySwitch);
        assertEquals(0, wheel(slot, R.id.chronoScheduleStartHour).getCurrentItem());
        assertEquals(24, wheel(slot, R.id.chronoScheduleEndHour).getCurrentItem());
        assertEquals(1, wheel(slot, R.id.chronoScheduleEndMinutes).getViewAdapter().getItemsCount());
        slot.findViewById(R.id.chronoScheduleSave).performClick();
        Host.idleUntil(() -> slots(stoveTimer(), "1").equals("0-1440 off"), 10000);
        assertEquals("420-540 comfort", slots(stoveTimer(), "0"));
    }

    private ChronoView openChrono() {
        main = stoveList("Living room");
        tap(main, "Living room");
        Host.idleUntil(() -> main.findViewById(R.id.controlChronoButton) != null, 10000);
        tap(main, R.id.controlChronoButton);
        // The week view exists before its data arrives, so the wait also needs the comfort
        // scenario loaded.
        Host.idleUntil(() -> week() != null && week().getChrono().getScenario("comfort") != null, 10000);
        return week();
    }

    private ChronoView week() {
        return main.findViewById(R.id.chronoChronoView);
    }

    /** The chrono tab reloads as it resumes: after the user was away, or back from a settings screen. */
    private ChronoView reload(Runnable resume) {
        // A reload builds a new Chrono, so the wait compares references, not contents.
        Chrono shown = week().getChrono();
        resume.run();
        Host.idleUntil(() -> week().getChrono() != shown, 10000);
        return week();
    }

    private ChronoView reload() {
        return reload(Screen::awayAndBack);
    }

    /** The settings screen closed itself; back on the chrono tab. */
    private ChronoView back(Activity settings) {
        // A short idle lets the close go through before the finishing check.
        Host.idle(200);
        assertTrue(settings.isFinishing());
        return reload(Screen::back);
    }

    private ChronoSettingsActivity openScenarios() {
        tap(main, "Scenarios");
        ChronoSettingsActivity scenarios = next(ChronoSettingsActivity.class);
        // Waits for a centred item, then a second more so that the carousel's scroll settles
        // before it is read.
        Host.idleUntil(() -> centred(scenarios.findViewById(R.id.chronoScenariosWarmRecyclerView)) != null, 10000);
        Host.idle(1000);
        return scenarios;
    }

    private Chrono stoveTimer() {
        // The timer field is decoded with java.util.Base64 and read as UTF-8 JSON.
        return new Gson().fromJson(new String(Base64.getDecoder().decode(host.stove.timer), StandardCharsets.UTF_8), Chrono.class);
    }

    static String slots(Chrono chrono, String day) {
        // Days are keyed by strings, Monday being "0".
        return chrono.get(day).stream().map(s -> s.getStartTime() + "-" + s.getEndTime() + " " + s.getScenario())
                .collect(Collectors.joining(", "));
    }

    private static WheelView wheel(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** The text of the carousel's item nearest its centre. */
    private static String centred(RecyclerView carousel) {
        String text = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < carousel.getChildCount(); i++) {
            View item = carousel.getChildAt(i);
            // Twice the item's centre minus the width is twice its offset from the centre;
            // comparing the doubled values avoids a division. With width 300 and an item from 120
            // to 180, this gives 0.
            float distance = Math.abs(item.getLeft() + item.getRight() - carousel.getWidth());
            if (distance < best) {
                best = distance;
                text = ((TextView) item).getText().toString();
            }
        }
        return text;
    }

    /** A tap on the week in a day's column, at a minute of that day (as ChronoView lays it out). */
    static void tapWeek(ChronoView week, int day, int minute) {
        float density = week.getResources().getDisplayMetrics().density;
        // The width is split into nine columns with nine gaps; the day + 1 in x skips the first
        // column. At width 900 this gives dayWidth 100 and space 11, so day 0 is tapped at x = 111
        // + 11 + 50 = 172.
        int dayWidth = week.getWidth() / 9, space = (week.getWidth() - dayWidth * 8) / 9;
        // The grid starts one column width plus 8 dp from the top and ends 15 dp above the bottom.
        // At density 1 and height 1000, top is 108 and height is 877, so minute 480 lands at y ≈
        // 400.
        float top = dayWidth + 8 * density, height = week.getHeight() - 15 * density - top;
        float x = (space + dayWidth) * (day + 1) + space + dayWidth / 2f, y = top + height * minute / 1440;
        long now = SystemClock.uptimeMillis();
        week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The idle lets the tap's effect, such as a settings screen starting, go through before
        // the caller continues.
        Host.idle(200);
    }
}
