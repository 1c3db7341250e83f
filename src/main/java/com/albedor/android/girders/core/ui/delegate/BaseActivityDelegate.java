package com.albedor.android.girders.core.ui.delegate;

import android.os.Bundle;

/**
 * Receives the life-cycle calls of the
 * {@link com.albedor.android.girders.core.ui.activity.DelegatesSupportActivity} it is registered
 * on. Every hook does nothing by default.
 */
public abstract class BaseActivityDelegate {

	public void activityCreate(Bundle savedInstanceState) {
	}

	public void activityPostCreate(Bundle savedInstanceState) {
	}

	public void activityStart() {
	}

	public void activityRestart() {
	}

	public void activityResume() {
	}

	public void activityPostResume() {
	}

	public void activityPause() {
	}

	public void activityStop() {
	}

	public void activityDestroy() {
	}
}
