/*
 * Wraps each life-cycle callback of the activity: the framework method runs first, then the
 * matching activityX hook inside a try/catch. A failing hook is reported to the error handler at
 * Log.ERROR and the activity carries on.
 */
package com.albedor.android.girders.core.ui.activity;

import android.os.Bundle;
import android.util.Log;

/**
 * Activity whose life-cycle work goes into the activityX hooks. Each hook runs after the
 * framework's callback inside a try/catch, and a failure is passed to the error handler.
 */
public abstract class ExceptionSafeActivity extends ErrorHandlingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super stays outside the try, so the framework call always happens before the hook and
		// its own exceptions are not caught here.
		super.onCreate(savedInstanceState);
		try {
			activityCreate(savedInstanceState);
		} catch (Exception e) {
			// The exception is not rethrown, so the life cycle goes on with whatever state the
			// hook had reached. Only Exception is caught, so an Error still propagates.
			getErrorHandler().handle(Log.ERROR, "Error in onCreate", e);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		try {
			activityPostCreate(savedInstanceState);
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onPostCreate", e);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			activityStart();
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onStart", e);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			activityRestart();
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onRestart", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			activityResume();
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onResume", e);
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		try {
			activityPostResume();
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onPostResume", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			activityPause();
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onPause", e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			activityStop();
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onStop", e);
		}
	}

	@Override
	protected void onDestroy() {
		// The hook runs after super.onDestroy, following the same order as every other stage.
		super.onDestroy();
		try {
			activityDestroy();
		} catch (Exception e) {
			getErrorHandler().handle(Log.ERROR, "Error in onDestroy", e);
		}
	}

	/**
	 * All hooks are empty by default, so subclasses override only the stages they need.
	 */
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
