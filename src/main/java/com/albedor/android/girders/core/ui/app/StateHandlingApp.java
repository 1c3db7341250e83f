package com.albedor.android.girders.core.ui.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.albedor.android.girders.core.ApplicationStateService;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.activity.ApplicationStateSupportActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Extension of {@link GirdersApp} which makes use of a service in order to notify when the user puts the application
 * in background and provides utility methods for setting and retrieving the current active activity. 
 * 
 */
public class StateHandlingApp extends GirdersApp {

	private static final String LOG_TAG = "StateHandlingApp";
	
	/**
	 * Held here so it can be set before the service binds; onServiceConnected hands it over once
	 * the binding completes.
	 */
	private List<String> allowedExternalApps = new ArrayList<String>();
	
	private ApplicationStateService applicationStateService;
	private ApplicationStateSupportActivity currentActiveActivity;
	/**
	 * Starts as TERMINATED, so the first resumed activity sends the started broadcast.
	 */
	private ApplicationState state = ApplicationState.TERMINATED;

    
	@Override
	public void onCreate() {
		super.onCreate();
		final Intent intent = new Intent(this, ApplicationStateService.class);
		// Binding is asynchronous. Until onServiceConnected runs, applicationStateService stays
		// null and state-change checks only log an error.
		bindService(intent, checkBackgroundServiceConnection, Context.BIND_AUTO_CREATE);
	}

	
	/**
	 * @return the current active activity
	 */
	public ApplicationStateSupportActivity getCurrentActiveActivity() {
		return currentActiveActivity;
	}

	/**
	 * Sets the current active activity.
	 * 
	 * @param currentActiveActivity the active activity
	 */
	public void setCurrentActiveActivity(ApplicationStateSupportActivity currentActiveActivity) {
		this.currentActiveActivity = currentActiveActivity;
	}
	
	/**
	 * Executes the given on background callback if the application is set into background for more than 300 milliseconds, i.e.
	 * the user is navigating a different application or to the launcher screen. Otherwise executes the given foreground callback.
	 * 
	 * @param onAppBackgroundRunnable functional interface callback to be executed when application is set into background
	 * @param onAppForegroundRunnable functional interface callback to be executed when application is set into foreground
	 */
	public void executeActionOnAppStateChange(final Runnable onAppBackgroundRunnable,
	        final Runnable onAppForegroundRunnable) {
		// Default window of 300 ms before the service decides whether the app went to the
		// background.
		executeActionOnAppStateChange(onAppBackgroundRunnable, onAppForegroundRunnable, 300L);
	}
	
	/**
	 * Executes the given on background callback if the application is set into background for more than a certain amount of time, 
	 * e.g. the user is navigating a different application or to the launcher screen. Otherwise executes the given foreground callback.
	 * 
	 * @param onAppBackgroundRunnable functional interface callback to be executed when application is set into background
	 * @param onAppForegroundRunnable functional interface callback to be executed when application is set into foreground
	 * @param delayCheckMillis the amount of time to wait before notifying whether the application has been set into background
	 */
	public void executeActionOnAppStateChange(final Runnable onAppBackgroundRunnable,
	        final Runnable onAppForegroundRunnable, final long delayCheckMillis) {
		if (applicationStateService != null) {
			applicationStateService.executeDelayed(onAppBackgroundRunnable, onAppForegroundRunnable, delayCheckMillis);
		} else {
			Log.e(LOG_TAG, "Application background check service is not bound!");
		}		
	}
	
	/**
	 * Sets the external apps which are allowed while checking whether the application is in background
	 * (hidden by other applications).
	 * 
	 * @param allowedExternalApps a list of allowed external apps in background
	 */
	public void setAllowedExternalApps(List<String> allowedExternalApps) {
		// Stores the caller's list by reference. If the service is not bound yet, it receives the
		// list on connect.
		this.allowedExternalApps = allowedExternalApps;
		if (applicationStateService != null) {
			applicationStateService.setAllowedExternalApps(allowedExternalApps);
		}
	}

	/**
	 * @return if the application is shutting down
	 */
	public boolean isShuttingDown() {
		return ApplicationState.SHUTTING_DOWN == state;
	}

	/**
	 * Sets the state of the application to shutting down and terminates the current active activity.
	 */
	public void shutDownApp() {
		this.state = ApplicationState.SHUTTING_DOWN;
		// Activities resumed after this finish themselves, because activityResume checks
		// isShuttingDown.
		getCurrentActiveActivity().finish();
	}
	
	/**
	 * Sets the state of the application.
	 * 
	 * @param state the application state
	 */
	public void setApplicationState(ApplicationState state){
		this.state = state;		
	}
	
	/**
	 * Returns the state of the application.
	 * 
	 * @return the application state
	 */
	public ApplicationState getApplicationState(){
		return this.state;
	}
	
	/**
	 * Tells whether the application is put in background. See {@link ApplicationStateService#isApplicationSentToBackground(Context context)}
	 * 
	 * @param context current application context
	 * @return whether the application is put in background
	 * @deprecated use {@link ApplicationStateService#isApplicationSentToBackground} instead.
	 */
	@Deprecated
	public boolean isApplicationSentToBackground(final Context context) {
		return ApplicationStateService.isApplicationSentToBackground(context);
	}
	
	/**
	 * Returns the instance if it is of instance of {@link StateHandlingApp} or {@code null} otherwise.
	 * 
	 * @return state handling app instance
	 */
	public static StateHandlingApp getInstance() {
		// Null both before any ContextApp is constructed and when the application is a plain
		// ContextApp.
		StateHandlingApp result = null;
		ContextApp	instance = ContextApp.getInstance();	
		if (instance instanceof StateHandlingApp) {
			result = (StateHandlingApp)instance;
		}
		return result;
	}
	
	private ServiceConnection checkBackgroundServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// After a disconnect, checks only log an error until the service connects again.
			applicationStateService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ApplicationStateService.LocalBinder binder = (ApplicationStateService.LocalBinder) service;
			if (binder != null) {
				applicationStateService = binder.getService();
				if (applicationStateService != null) {
					// Applies a list that was set before the binding completed.
					applicationStateService.setAllowedExternalApps(allowedExternalApps);
				}
			}
		}
	};	
}
