package com.albedor.android.girders.core;

import android.os.Handler;
import android.os.Looper;

import com.albedor.android.girders.core.concurrent.dispatch.DefaultDispatch;
import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.HandlerFactory;
import com.albedor.android.girders.core.concurrent.dispatch.HandlerWrapper;
import com.albedor.android.girders.core.configuration.AndroidConfigurationModeProvider;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.configuration.RawConfigLoader;
import com.albedor.android.girders.core.io.file.SharedPreferencesStorage;
import com.albedor.android.girders.core.ui.app.ContextApp;
import com.albedor.android.girders.core.ui.common.BroadcastReceivers;

/**
 * The application of the library: it owns the dispatcher, whose callbacks run on the main thread,
 * the annotated broadcast receivers and the shared preferences storage.
 */
public class GirdersApp extends ContextApp {

	/**
	 * Callbacks are posted to the main looper, so they reach the UI thread from any thread,
	 * including threads without a looper of their own.
	 */
	private final Dispatch dispatcher = new DefaultDispatch(new HandlerFactory() {
		@Override
		public HandlerWrapper newHandler() {
			return new HandlerWrapper(new Handler(Looper.getMainLooper()));
		}
	});

	private final BroadcastReceivers broadcastReceivers = new BroadcastReceivers();

	private SharedPreferencesStorage sharedPreferencesStorage;

	@Override
	public void onCreate() {
		super.onCreate();
		ConfigurationFactory.setRawConfigLoader(new RawConfigLoader());
		ConfigurationFactory.setConfigurationModeProvider(new AndroidConfigurationModeProvider());
	}

	/**
	 * @return the application instance
	 */
	public static GirdersApp getInstance() {
		return (GirdersApp) ContextApp.getInstance();
	}

	public Dispatch getDispatcher() {
		return dispatcher;
	}

	public BroadcastReceivers getBroadcastReceivers() {
		return broadcastReceivers;
	}

	/**
	 * Created on first use, over the preferences file named after the package.
	 */
	public synchronized SharedPreferencesStorage getSharedPreferencesStorage() {
		if (sharedPreferencesStorage == null) {
			sharedPreferencesStorage = new SharedPreferencesStorage(this, getPackageName());
		}
		return sharedPreferencesStorage;
	}
}
