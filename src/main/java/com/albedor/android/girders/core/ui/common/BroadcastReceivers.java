package com.albedor.android.girders.core.ui.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.ui.activity.BroadcastSupportActivity;
import com.albedor.android.girders.core.ui.delegate.BaseActivityDelegate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers and unregisters local broadcast receivers for objects whose methods are annotated
 * with {@link BroadcastReceiver}.
 * 
 * Usage:
 * 		GirdersApp.getInstance().getBroadcastReceivers().processAnnotations(this);
 * and later
 * 		GirdersApp.getInstance().getBroadcastReceivers().unregisterReceivers(this);
 * 
 */
public class BroadcastReceivers {

	private static final String LOG_TAG = "BroadcastReceivers";

	/**
	 * Keys are the owning objects, matched by equals and hashCode. They stay referenced until
	 * unregisterReceivers removes them.
	 */
	private Map<Object, List<android.content.BroadcastReceiver>> map = new HashMap<Object, List<android.content.BroadcastReceiver>>();

	/**
	 * Registers the given receiver for the provided instance
	 * by marking their relationship in an internal collection.
	 * 
	 * @param instance the object for which to register the receiver
	 * @param receiver the receiver
	 * @param action the action for the intent filter for the receiver
	 */
	public void registerReceiver(Object instance, android.content.BroadcastReceiver receiver, String action) {

		// mark a relationship with the given instance
		if (!map.containsKey(instance)) {
			// One list per instance; further registrations for the same instance are appended to
			// it.
			map.put(instance, new ArrayList<android.content.BroadcastReceiver>());
		}
		map.get(instance).add(receiver);

		IntentFilter filter = new IntentFilter(action);
		LocalBroadcastManager.getInstance(GirdersApp.getInstance())
		.registerReceiver(receiver, filter);
	}

	/**
	 * Unregisters {@link android.content.BroadcastReceiver}s that are marked as bound to the given instance. 
	 * 
	 * @param instance object whose broadcast receivers are to be unregistered
	 */
	public void unregisterReceivers(Object instance) {
		// An instance with nothing registered is ignored. The entry is removed either way, so a
		// second call does nothing.
		List<android.content.BroadcastReceiver> list = map.get(instance);
		if (list != null) {
			for (android.content.BroadcastReceiver broadcastReceiver : list) {
				LocalBroadcastManager.getInstance(GirdersApp.getInstance()).unregisterReceiver(broadcastReceiver);
			}
		}
		map.remove(instance);
	}

	/**
	 * Visits all public methods of the given object marked with either
	 * {@link BroadcastReceiver} or {@link BroadcastPreCreateAction}.
	 * 
	 * Methods marked with {@code BroadcastReceiver} are registered as receivers for the annotated action.
	 * Methods marked with {@code BroadcastPreCreateAction} are invoked right away.
	 * For activities and activity delegates every receiver action must also have a pre-create action.
	 * 
	 * @param instance the object whose methods are to be analyzed
	 */
	public void processAnnotations(Object instance) {

		List<String> receiverActions = new ArrayList<String>(); 
		List<String> preCreateActions = new ArrayList<String>();

		// getMethods returns public methods only, including inherited ones, so annotations on
		// non-public methods are never seen.
		for (final Method m : instance.getClass().getMethods()) {

			BroadcastReceiver broadcastReceiverAnnotation = m.getAnnotation(BroadcastReceiver.class);
			BroadcastPreCreateAction broadcastPreCreateActionAnnotation = m.getAnnotation(BroadcastPreCreateAction.class);

			if (broadcastReceiverAnnotation != null) {
				// Creates one receiver per annotated method. It holds both the instance and the
				// method.
				android.content.BroadcastReceiver broadcastReceiver = new android.content.BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						try {
							// The Intent is passed as the only argument. A method with any other
							// signature fails here and the failure is only logged.
							m.invoke(instance, intent);
						} catch (Exception e) {
							Log.e(LOG_TAG, "Problem calling method " + m.getName()
							        + " annotated with BroadcastReceiver", e);
						}
					}
				};

				registerReceiver(instance, broadcastReceiver, broadcastReceiverAnnotation.action());
				receiverActions.add(broadcastReceiverAnnotation.action());

			} 
			if (broadcastPreCreateActionAnnotation != null) {
				try {
					// Pre-create methods are invoked with no arguments, immediately, in whatever
					// order reflection returns them.
					m.invoke(instance);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Problem calling method " + m.getName()
					        + " annotated with BroadcastPreCreateAction", e);
				}

				// The action is recorded even if the invocation above failed.
				preCreateActions.add(broadcastPreCreateActionAnnotation.action());
			} 
		}

		// This check runs only after every receiver is registered and every pre-create method has
		// run. Other instance types skip it.
		if (instance instanceof BroadcastSupportActivity 
				|| instance instanceof BaseActivityDelegate) {
			for (String receiverAction: receiverActions) {
				if (!preCreateActions.contains(receiverAction)) {
					throw new RuntimeException("Annotation BroadcastPreCreateAction is missing for action: " + receiverAction);
				}
			}
		}
	}
}
