package com.albedor.android.girders.core;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.albedor.android.girders.core.ui.app.ApplicationState;
import com.albedor.android.girders.core.ui.app.ContextApp;
import com.albedor.android.girders.core.ui.app.StateHandlingApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Service to observe the Application State.
 * 
 */
public class ApplicationStateService extends Service {

	private static final String LOG_TAG = "ApplicationStateService";
	public static final int DEFAULT_WAIT_TIME = 300;

	/**
	 * One worker thread, so overlapping executeDelayed calls run their checks one after another,
	 * never in parallel.
	 */
	private ListeningExecutorService singleThreadExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

	/**
	 * Replaced as a whole, never changed in place, since the delayed check reads it on the executor
	 * thread.
	 */
	private volatile List<String> allowedExternalApps = new ArrayList<String>();
	
	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Created with the service, so it posts to that thread's looper; both callbacks of
	 * executeDelayed run there.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Class used for the client Binder. Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		public ApplicationStateService getService() {
			// Return this instance of LocalService so clients can call public
			// methods
			return ApplicationStateService.this;
		}
	}

	/**
	 * Replaces the whole list; null leaves it empty, so no external package then delays the check.
	 */
	public void setAllowedExternalApps(List<String> appPackages) {
		List<String> apps = new ArrayList<String>();
		if (appPackages != null) {
			apps.addAll(appPackages);
		}
		allowedExternalApps = apps;
	}

	/**
	 * See {@link #executeDelayed(Runnable, Runnable, long)}. With default time
	 * of {@link #DEFAULT_WAIT_TIME} ms
	 */
	public void executeDelayed(final Runnable onAppBackgroundRunnable, final Runnable onAppForegroundRunnable) {
		executeDelayed(onAppBackgroundRunnable, onAppForegroundRunnable, DEFAULT_WAIT_TIME);
	}

	/**
	 * Waits for given delay time in background, then waits as long as an
	 * allowed external app is in front. If the app is in background afterwards,
	 * the onAppBackground Runnable is posted and the application state is set
	 * to {@link ApplicationState#TERMINATED}, otherwise the onAppForeground
	 * Runnable is posted.
	 * 
	 * @param onAppBackgroundRunnable
	 *            The Runnable to execute, if app is in background. Posted to
	 *            the service's handler
	 * @param onAppForegroundRunnable
	 *            The Runnable to execute, if app is in foreground. Posted to
	 *            the service's handler
	 * @param delayCheckMillis
	 *            The Amount of time in MS to wait before checking the app
	 *            status
	 */
	public void executeDelayed(final Runnable onAppBackgroundRunnable, final Runnable onAppForegroundRunnable, final long delayCheckMillis) {
		// Runs on the dispatcher with the single-thread executor, so the sleeps below never block
		// the caller.
		GirdersApp.getInstance().getDispatcher().execute(new Callable<Void>() {

			@Override
			public Void call() throws InterruptedException {
				Thread.sleep(delayCheckMillis);

				// wait for EXTERNAL allowed apps to proceed.
				String currentTaskPackage = findPackageOfCurrentTask();
				// Polls every 200 ms for as long as an allowed external package owns the top task;
				// this may never end if that app stays in front.
				while (allowedExternalApps.contains(currentTaskPackage)) {
					Thread.sleep(200);
					currentTaskPackage = findPackageOfCurrentTask();
				}

				// Only the background branch moves the application state to TERMINATED; the
				// foreground branch leaves it unchanged.
				if (isAppInBackground()) {
					if (onAppBackgroundRunnable != null) {
						handler.post(onAppBackgroundRunnable);
					}
					StateHandlingApp.getInstance().setApplicationState(ApplicationState.TERMINATED);
				} else {
					if (onAppForegroundRunnable != null) {
						handler.post(onAppForegroundRunnable);
					}
				}
				return null;
			}
		}, singleThreadExecutor);

	}

	/**
	 * A screen that is off counts as background even when this app's activity is on top.
	 */
	protected boolean isAppInBackground() {
		ContextApp app = ContextApp.getInstance();
		boolean isInBackground = isApplicationSentToBackground(app);
		boolean isScreenOff = DeviceUtils.isScreenOff(app);
		return isInBackground || isScreenOff;
	}

	protected String findPackageOfCurrentTask() {
		String packageName = null;
		ActivityManager am = (ActivityManager) ContextApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		// At most one entry, the top task; with no tasks the result is null.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (!taskInfo.isEmpty()) {
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			packageName = componentInfo.getPackageName();
		}
		return packageName;
	}

	/**
	 * Checks whether the top activity belongs to another package.
	 * 
	 * @param context
	 *            Context
	 * @return true if another app is in front
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
		// Any failure, or an empty task list, is treated as foreground: the method returns false.
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			@SuppressWarnings("deprecation")
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (!taskInfo.isEmpty()) {
				ComponentName componentInfo = taskInfo.get(0).topActivity;
				// Only the package of the top activity is compared, so another activity of this
				// package on top still counts as foreground.
				if (!componentInfo.getPackageName().equals(context.getPackageName())) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error checking if app is sent to background", e);
		}
		return false;
	}

}
