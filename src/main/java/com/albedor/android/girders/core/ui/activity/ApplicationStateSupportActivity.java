package com.albedor.android.girders.core.ui.activity;

import android.content.Intent;
import android.util.Log;

import com.albedor.android.girders.core.ui.app.ApplicationState;
import com.albedor.android.girders.core.ui.app.StateHandlingApp;

/**
 * Extension to {@link ExceptionSafeActivity} which adds ability for notifying the
 * {@link StateHandlingApp} about the state of the currently active activity.
 * 
 */
public abstract class ApplicationStateSupportActivity extends ExceptionSafeActivity {

	/**
	 * Intent action for the intent sent when application is started.
	 * At this moment the application is considered started, when the first activity 
	 * is resumed after it was previously terminated.
	 */
	public static final String APPLICATION_STARTED_ACTION = "girders.application.started";
	

	private static final String	LOG_TAG			= "AppStateSuppActivity";


	@Override
	public void activityResume() {
		// getInstance returns null when the application object is not a StateHandlingApp; then
		// resuming tracks no state at all.
		final StateHandlingApp application = StateHandlingApp.getInstance();
		if (application != null) {
			// While shutting down, every activity that resumes finishes itself instead of becoming
			// the active one, so the back stack unwinds.
			if (application.isShuttingDown()) {
				finish();
			} else {
				// TERMINATED is the initial state, so the started broadcast goes out on the first
				// resume. Setting RUNNING right after keeps later resumes from repeating it.
				if (application.getApplicationState() == ApplicationState.TERMINATED) {
					application.sendLocalBroadcast(new Intent(APPLICATION_STARTED_ACTION));
				}
				application.setApplicationState(ApplicationState.RUNNING);
				application.setCurrentActiveActivity(ApplicationStateSupportActivity.this);
			}

		}
		super.activityResume();
	}

	@Override
	public void activityPause() {
		final StateHandlingApp application = StateHandlingApp.getInstance();
		if (application != null) {
			Log.d(LOG_TAG, "calling the background service");
			// Asks the service for a delayed check with no callbacks. If the service is not bound
			// yet, this only logs an error.
			application.executeActionOnAppStateChange(null, null);
		}
		super.activityPause();
	}
	
}
