package com.evvaria.android.network.model;

import com.evvaria.android.App;

import java.util.ArrayList;
import java.util.List;

/**
 * List of schedules looked up by DB name through the app's schedule manager. Names with no
 * matching schedule are dropped without error.
 */
public class Schedules {

    private List<Schedule> schedules = new ArrayList<Schedule>();

    /**
     * Create empty schedules instance.
     */
    public Schedules() {
    }

    /**
     * Create new schedules instance
     *
     * @param scheduleDbNames list of schedule DB names
     */
    public Schedules(List<String> scheduleDbNames) {
        // A null list gives an empty instance.
        if (scheduleDbNames != null) {
            for (String scheduleDbName : scheduleDbNames) {
                Schedule schedule = App.getInstance().getScheduleManager().getSchedule(scheduleDbName);
                if (schedule != null)
                    schedules.add(schedule);
            }
        }
    }


    /**
     * Create new schedules instance
     *
     * @param scheduleDbNames array of schedule DB names
     */
    public Schedules(String... scheduleDbNames) {
        // Unlike the list constructor, this one does not check the array for null.
        for (String scheduleDbName : scheduleDbNames) {
            Schedule schedule = App.getInstance().getScheduleManager().getSchedule(scheduleDbName);
            if (schedule != null)
                schedules.add(schedule);
        }
    }

    /**
     * Get schedules
     *
     * @return list of schedules
     */
    public List<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Get first schedule.
     *
     * @return returns first schedule or null
     */
    public Schedule getFirstSchedule() {
        // Returns null when no name resolved to a schedule.
        return schedules.isEmpty() ? null : schedules.get(0);
    }

    /**
     * Convert to list of schedule DB names
     *
     * @return list of schedule DB names
     */
    public ArrayList<String> toScheduleDbNames() {
        int size = schedules.size();
        ArrayList<String> result = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            Schedule schedule = schedules.get(i);
            // Names are taken from getUrl(), so only resolved schedules appear. Input names that
            // failed to resolve are not returned.
            result.add(schedule.getUrl());
        }
        return result;
    }
}
