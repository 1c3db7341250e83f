package com.evvaria.android.ui.stations;

import android.os.Bundle;

import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.model.Schedules;
import com.evvaria.android.ui.base.LoggingListFragment;

/**
 * A list fragment that reads its schedule names from the "evvaria.schedules" argument, as
 * AbstractScheduleActivity does from its intent. Without arguments it has no schedules.
 */
public abstract class AbstractScheduleFragment extends LoggingListFragment {

        private Schedules schedules = null;

        /**
         * Built once and then cached.
         */
        public Schedules getSchedules() {
                if (schedules == null) {
                        final Bundle arguments = getArguments();
                        schedules = new Schedules(arguments != null
                                ? arguments.getStringArrayList(AbstractScheduleActivity.INTENT_EXTRAS_KEY_SCHEDULES) : null);
                }
                return schedules;
        }

        /**
         * The first schedule, or null when there is none.
         */
        protected Schedule getSchedule() {
                return getSchedules().getFirstSchedule();
        }
}
