/*
 * Base for screens that need a timetable. On creation it builds Schedules from the database names
 * passed in the intent and checks that the first schedule exists and covers the current time. If
 * there is none, or the time falls outside its range, a dialog that cannot be cancelled offers a
 * single button leading to the home screen. Subclasses read the same cached Schedules through
 * getSchedules and getSchedule.
 */
package com.evvaria.android.ui.stations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvaria.android.R;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.model.Schedules;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.home.HomeActivity;

import java.util.ArrayList;

public abstract class AbstractScheduleActivity extends AbstractStandardActivity {
        
        private static final String LOG_TAG = "AbstractScheduleAc"; // maxlen: 23
        /**
         * Intent key for the list of schedule database names. The watch settings screen and the
         * stations fragment put their lists under this same string.
         */
        public static final String INTENT_EXTRAS_KEY_SCHEDULES = "evvaria.schedules";
        
        private Schedules schedules = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                getSchedules();
                checkScheduleValidity();
        }

        /**
         * Built on the first call and cached after that. If the intent has no extras or no such
         * key, Schedules is built with null names.
         */
        public Schedules getSchedules() {
                if (schedules == null) {
                        final Bundle extras = getIntent().getExtras();
                        final ArrayList<String> scheduleDbNames;
                        if (extras != null) {
                                scheduleDbNames = extras.getStringArrayList(INTENT_EXTRAS_KEY_SCHEDULES);
                        } else {
                                scheduleDbNames = null;
                        }
                        schedules = new Schedules(scheduleDbNames);
                }
                return schedules;
        }
        
        protected Schedule getSchedule() {
                return getSchedules().getFirstSchedule();
        }
        
        /**
         * A schedule counts as valid only while from <= now <= to, with both ends compared
         * directly to System.currentTimeMillis(). A schedule whose end has passed, or whose start
         * is still ahead, prompts the user to update.
         */
        protected void checkScheduleValidity() {
                final Schedule schedule = getSchedule();
                if (schedule == null) {
                        showScheduleOutdatedMessage();
                } else {
                        final long now = System.currentTimeMillis();
                        if (now > schedule.getTo() || now < schedule.getFrom()) {
                        	showMessageDialog(getText(R.string.please_update_your_timetables), getHomeActivityIntent());
                        }                	
                }
        }
        
        /**
         * OK is the only way to dismiss the dialog. If the window is already gone, show can throw;
         * the exception is logged and not rethrown.
         */
        private void showMessageDialog(CharSequence s, final Intent intent){
        	try {
	                new AlertDialog.Builder(this)
	                .setMessage(s)
	                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                                startActivity(intent);
	                        }
	                })
	                .setCancelable(false)
	                .show();
                } catch (RuntimeException e) {
                	Log.e(LOG_TAG, "Can not show error message, screen already gone.", e);
                }

        }
        
        private Intent getHomeActivityIntent() {
                final Intent intent = new Intent(this, HomeActivity.class);
                // CLEAR_TOP brings an existing home activity to the front and finishes the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
        }

        private void showScheduleOutdatedMessage() {
                showMessageDialog(getText(R.string.timetable_outdated), getHomeActivityIntent());
        }
}
