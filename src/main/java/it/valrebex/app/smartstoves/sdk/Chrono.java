/*
 * Stove timer program as exchanged in JSON by AssetsManager. It holds a map from day key to time
 * slots, each slot naming a scenario; a map from scenario name to its settings; and four switches.
 * Slot times are strings of whole numbers and are compared numerically. setScheduleAtDay cuts
 * existing slots around a new one so that none overlaps it. set, setScheduleAtDay and
 * removeScheduleAtDay each drop a day whose list ends up empty.
 */
package it.valrebex.app.smartstoves.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Chrono implements Serializable {
    private static final long serialVersionUID = -8180524763394796576L;
    /**
     * Sorts by numeric start time, so "90" comes before "600", an order a string comparison would
     * reverse. A non-numeric time throws NumberFormatException.
     */
    private static final Comparator<Schedule> SCHED_COMPARATOR = (Schedule o1, Schedule o2) -> {
        return Integer.parseInt(o1.getStartTime()) - Integer.parseInt(o2.getStartTime());
    };
    public static final String SCENARIO_COMFORT = "comfort";
    public static final String SCENARIO_ECONOMY = "economy";
    public static final String SCENARIO_WARM = "warm";
    public static final String SCENARIO_OFF = "off";
    public static final String SETTING_SETP = "SET SETP";
    public static final String SETTING_OFF = "OFF";
    /**
     * Field names match the JSON keys that Gson reads and writes, so renaming a field changes the
     * wire format.
     */
    private boolean off_when_nomatch;
    private boolean sync_clock_enabled;
    private boolean ecostart_mode_enabled;
    private boolean enabled;
    private Map<String, List<Schedule>> scheduler = new LinkedHashMap<>(6);
    private Map<String, Scenario> scenarios = new LinkedHashMap<>(6);
    /**
     * Package-private so that AssetsManager.setChrono can stamp it just before sending.
     */
    String last_edit;

    public boolean isOffWhenNoMatch() {
        return off_when_nomatch;
    }

    public void setOffWhenNoMatch(boolean off_when_nomatch) {
        this.off_when_nomatch = off_when_nomatch;
    }

    public boolean isSyncClockEnabled() {
        return sync_clock_enabled;
    }

    public void setSyncClockEnabled(boolean sync_clock_enabled) {
        this.sync_clock_enabled = sync_clock_enabled;
    }

    public boolean isEcoStartEnabled() {
        return ecostart_mode_enabled;
    }

    public void setEcoStartEnabled(boolean ecostart_mode_enabled) {
        this.ecostart_mode_enabled = ecostart_mode_enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Scenario getScenario(String name) {
        return scenarios.get(name);
    }

    /**
     * A stored ArrayList is sorted in place, so the list held in the map is reordered too; other
     * list types are copied first. Callers get a read-only view, which is empty for a missing or
     * empty day.
     */
    public List<Schedule> get(String day) {
        List<Schedule> result = scheduler.get(day);
        if (result != null && result.size() > 0) {
            if (!(result instanceof ArrayList)) {
                result = new ArrayList<>(result);
            }
            Collections.sort(result, Chrono.SCHED_COMPARATOR);
            return Collections.unmodifiableList(result);
        }
        return Collections.unmodifiableList(new ArrayList<>());
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up here. An empty list
     * removes the day instead.
     */
    public void set(String day, List<Schedule> list) {
        scheduler.put(day, list);
        if (this.scheduler.get(day).size() == 0) scheduler.remove(day);
    }

    public void setScheduleAtDay(String day, Schedule newSchedule) {
        // Removing the same instance first lets an edited slot be set again without leaving its
        // earlier entry behind.
        removeScheduleAtDay(day, newSchedule);
        if (scheduler.containsKey(day)) {
            List<Schedule> dayScheduleList = scheduler.get(day);
            Collections.sort(dayScheduleList, SCHED_COMPARATOR);
            // Drop schedules fully covered by the new one
            Iterator<Schedule> iterator = dayScheduleList.iterator();
            while (iterator.hasNext()) {
                Schedule item = iterator.next();
                if (Integer.valueOf(item.start_time) >= Integer.valueOf(newSchedule.start_time) && Integer.valueOf(item.end_time) <= Integer.valueOf(newSchedule.end_time)) {
                    iterator.remove();
                }
            }
            // Trim or split schedules that partially overlap the new one
            List<Schedule> splitSchedules = new ArrayList<>();
            for (Schedule item : dayScheduleList) {
                // Example: a day holds 0-600 comfort and the new slot is 300-400. This branch
                // creates a 400-600 comfort piece and cuts the original to 0-300. After sorting,
                // the day reads 0-300, 300-400 (new), 400-600.
                if (Integer.valueOf(item.start_time) < Integer.valueOf(newSchedule.start_time) && Integer.valueOf(newSchedule.start_time) < Integer.valueOf(item.end_time)) {
                    if (Integer.valueOf(newSchedule.end_time) < Integer.valueOf(item.end_time)) {
                        Schedule temp = new Schedule();
                        temp.scenario = item.scenario;
                        temp.start_time = newSchedule.end_time;
                        temp.end_time = item.end_time;
                        splitSchedules.add(temp);
                    }
                    item.end_time = newSchedule.start_time;
                }
                // A slot that starts inside the new range and ends after it is moved to start
                // where the new one ends. For example, 350-700 set against 300-400 becomes
                // 400-700.
                if (Integer.valueOf(item.start_time) < Integer.valueOf(newSchedule.end_time) && Integer.valueOf(newSchedule.end_time) < Integer.valueOf(item.end_time)) {
                    item.start_time = newSchedule.end_time;
                }
            }
            dayScheduleList.addAll(splitSchedules);
            dayScheduleList.add(newSchedule);
        } else {
            scheduler.put(day, new ArrayList<>(Arrays.asList(newSchedule)));
        }
        Collections.sort(scheduler.get(day), SCHED_COMPARATOR);
        if (scheduler.get(day).size() == 0) scheduler.remove(day);
    }

    public void removeScheduleAtDay(String day, Schedule newSchedule) {
        if (scheduler.containsKey(day)) {
            // List.remove uses equals, which Schedule does not override, so only that exact
            // instance is removed; a copy with the same values stays.
            scheduler.get(day).remove(newSchedule);
            if (scheduler.get(day).size() == 0) scheduler.remove(day);
        }
    }


    /**
     * A new slot runs from 0 to 0 with the off scenario until its fields are set.
     */
    public static class Schedule implements Serializable {
        private static final long serialVersionUID = -3025015363461081454L;
        public static final int MAX_TIMEINTERVAL = 1440;//24*60
        private String start_time = "0";
        private String end_time = "0";
        private String scenario = Chrono.SCENARIO_OFF;

        public String getStartTime() {
            return start_time;
        }

        public void setStartTime(String start_time) {
            this.start_time = start_time;
        }

        public String getEndTime() {
            return end_time;
        }

        public void setEndTime(String end_time) {
            this.end_time = end_time;
        }

        public String getScenario() {
            return scenario;
        }

        public void setScenario(String scenario) {
            this.scenario = scenario;
        }

    }

    public static class Scenario implements Serializable {
        private static final long serialVersionUID = -8066707575444647957L;
        /**
         * Keys are the SETTING_ constants. The getters turn a missing value into an empty string.
         */
        private Map<String, String> settings = new LinkedHashMap<>(6);

        public void setSetpoint(String setpoint) {
            settings.put(SETTING_SETP, setpoint);
        }

        public String getSetpoint() {
            return settings.get(SETTING_SETP) == null ? "" : settings.get(SETTING_SETP);
        }

        public String getOff() {
            return settings.get(SETTING_OFF) == null ? "" : settings.get(SETTING_OFF);
        }

    }
}
