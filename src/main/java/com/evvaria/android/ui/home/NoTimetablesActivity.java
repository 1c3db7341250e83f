/*
 * Shows the screen for having no timetables. When the launching intent carries a true "expired"
 * extra, the title switches to the all-expired text; a missing extra counts as false.
 */
package com.evvaria.android.ui.home;

import android.os.Bundle;
import android.widget.TextView;

import com.evvaria.android.R;
import com.evvaria.android.ui.AbstractStandardActivity;

public class NoTimetablesActivity extends AbstractStandardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_timetables);

        boolean expired = getIntent().getBooleanExtra("expired", false);

        if (expired) {
            TextView title = (TextView) this.findViewById(R.id.no_timetables_title);
            title.setText(getString(R.string.all_timetables_expired));
        }
    }
}
