package com.albedor.android.girders.core.ui.activity;

import android.content.Intent;

import com.albedor.android.girders.core.GirdersApp;

/**
 * Extension to {@link ApplicationStateSupportActivity} that adds ability to postpone a local broadcast and then
 * send it in {@link #activityPostResume()} method.
 * 
 */
public class BroadcastSupportActivity extends ApplicationStateSupportActivity {

	/**
	 * Name of intent parameter used for passing the name of the broadcast that should be
	 * sent during {@link #activityPostResume()} to this activity. 
	 */
	public static final String BROADCAST_RESUME_INTENT_KEY = "girders.activity.broadcast.resume";

	@Override
	public void activityResume() {
		// Receivers are registered on every resume and unregistered in activityPause, so they only
		// receive while the activity is resumed.
		GirdersApp.getInstance().getBroadcastReceivers().processAnnotations(this);
		super.activityResume();
	}

	@Override
	public void activityPostResume() {
		if (getIntent() != null) {
			final String broadcastValue = getIntent().getStringExtra(BROADCAST_RESUME_INTENT_KEY);
			if (broadcastValue != null) {
				GirdersApp.getInstance().sendLocalBroadcast(new Intent(broadcastValue));
				// The extra is removed after sending, so a later resume with the same intent does
				// not send the broadcast again.
				getIntent().removeExtra(BROADCAST_RESUME_INTENT_KEY);
			}
		}
		super.activityPostResume();
	}
	
	@Override
	public void activityPause() {
		GirdersApp.getInstance().getBroadcastReceivers().unregisterReceivers(this);
		super.activityPause();
	}
	
}
