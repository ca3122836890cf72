/*
 * Checks two schedule rules of Chrono through the real classes: inserting a slot into one day's
 * list of minute ranges, and copying one day's program to other days through ChronoView's copy
 * session. Schedules are built either with the slot helper or by Gson from JSON. They are read
 * back as "start-end scenario" text through ChronoJobsTest.slots, and day taps are simulated with
 * tapWeek from the same class.
 */
package it.valrebex.app.smartstoves.controls.chrono;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.valrebex.app.smartstoves.sdk.Chrono;
import it.valrebex.app.smartstoves.widget.ChronoView;

import static it.valrebex.app.smartstoves.controls.chrono.ChronoJobsTest.slots;
import static it.valrebex.app.smartstoves.controls.chrono.ChronoJobsTest.tapWeek;
import static org.junit.Assert.assertEquals;

/** The schedule rules the slot and copy screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ChronoRulesTest {

    @Test
    public void aNewSlotTrimsTheSlotsItOverlapsAndAnAllDaySlotReplacesThem() {
        // Days are keyed by strings, and a whole day runs from minute 0 to minute 1440.
        Chrono chrono = new Chrono();
        chrono.setScheduleAtDay("0", slot(0, 1440, "comfort"));
        // Worked case: 480-600 cuts the whole-day comfort slot in two, leaving 0-480 and 600-1440
        // around it.
        chrono.setScheduleAtDay("0", slot(480, 600, "economy"));
        assertEquals("0-480 comfort, 480-600 economy, 600-1440 comfort", slots(chrono, "0"));
        // 420-540 overlaps the end of comfort 0-480 and the start of economy 480-600, so both are
        // trimmed rather than dropped: comfort now ends at 420 and economy starts at 540.
        chrono.setScheduleAtDay("0", slot(420, 540, "warm"));
        assertEquals("0-420 comfort, 420-540 warm, 540-600 economy, 600-1440 comfort", slots(chrono, "0"));
        // A 0-1440 slot covers every earlier slot, so it is the only one left.
        chrono.setScheduleAtDay("0", slot(0, 1440, "off"));
        assertEquals("0-1440 off", slots(chrono, "0"));
    }

    @Test
    public void aCopiedDayReplacesTheProgramOfEachDayPickedAndOnlyThose() {
        Chrono chrono = new Gson().fromJson("{scheduler:{'0':[{start_time:'420',end_time:'540',scenario:'comfort'},"
                + "{start_time:'1080',end_time:'1320',scenario:'warm'}],'3':[{start_time:'0',end_time:'1440',scenario:'off'}],"
                + "'5':[{start_time:'600',end_time:'660',scenario:'economy'}]}}", Chrono.class);
        ChronoView week = new ChronoView(RuntimeEnvironment.getApplication());
        // Gives the view a size, so the taps below land on its day columns.
        week.layout(0, 0, 900, 1600);
        week.setChrono(chrono);

        week.startCopySession();
        // Day 0 is the source and days 3 and 4 become targets; day 5 is tapped twice and, as
        // asserted below, keeps its own program; day 6 is never tapped and stays empty.
        for (int day : new int[]{0, 3, 4, 5, 5}) tapWeek(week, day, 0);
        week.stopCopySession(true);

        assertEquals("420-540 comfort, 1080-1320 warm", slots(chrono, "3"));
        assertEquals("420-540 comfort, 1080-1320 warm", slots(chrono, "4"));
        assertEquals("600-660 economy", slots(chrono, "5"));
        assertEquals("", slots(chrono, "6"));
    }

    /**
     * Times are stored as decimal strings, as in the JSON form above.
     */
    private static Chrono.Schedule slot(int start, int end, String scenario) {
        Chrono.Schedule slot = new Chrono.Schedule();
        slot.setStartTime(String.valueOf(start));
        slot.setEndTime(String.valueOf(end));
        slot.setScenario(scenario);
        return slot;
    }
}
