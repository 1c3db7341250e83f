package com.evvaria.android.ui.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Activities started from here are swapped for a subclass named after them with "Extended"
 * appended, when such a class can be loaded.
 */
public class ExtendingSupportActivity extends AppCompatActivity {

	private static final String LOG_TAG = "ExSuppActivity";

	@Override
	public void startActivity(Intent intent) {
		changeIntentClassWithExtendedIfAny(this, intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		changeIntentClassWithExtendedIfAny(this, intent);
		super.startActivityForResult(intent, requestCode);
	}


	/**
	 * Only explicit intents change; an intent without a component is left as is. The replacement
	 * component takes its package from context.
	 */
	public static void changeIntentClassWithExtendedIfAny(Context context, Intent intent) {
		ComponentName component = intent.getComponent();
		if (component != null) {
			Class<?> extendedClass = getExtendedActivityClass(component.getClassName());
			if(extendedClass!=null){
				intent.setComponent(new ComponentName(context, extendedClass));
			}
		}
	}


	/**
	 * Gets the class that extends passed activity class in the extended app
	 * @param className name of the class to extend
	 * @return class that extends className or null if there is none
	 */
	public static Class<?> getExtendedActivityClass(String className) {
		Class<?> result = null;
		// For example "a.b.HomeActivity" is looked up as "a.b.HomeActivityExtended".
		String extClassName = className+"Extended";
		try {
			result = Class.forName(extClassName);
		} catch (ClassNotFoundException ex) {
			// no extended class available
		}
		return result;
	}


	/**
	 * Gets the fragment that extends the passed fragment class in the extended app
	 * @param className name of the class to extend
	 * @return fragment that extends className or null if there is none
	 */
	public static Fragment getExtendedFragment(String className) {
		Fragment result = null;
		Class<?> extendedClass = getExtendedActivityClass(className);
		if(extendedClass==null){
			return null;
		}
		Constructor<?>[] constructors = extendedClass.getDeclaredConstructors();
		Constructor<?> constr = null;
		for(int i=0; i < constructors.length; i++){
			constr = constructors[i];
			if(constr.getGenericParameterTypes().length == 0){
				break;
			}
		}
		try {
			constr.setAccessible(true);
			// Any reflective failure is logged and null is returned, as when no extended class
			// exists.
			result = (Fragment) constr.newInstance();
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, "Error getting extended fragment", e);
		} catch (InstantiationException e) {
			Log.e(LOG_TAG, "Error getting extended fragment", e);
		} catch (InvocationTargetException e) {
			Log.e(LOG_TAG, "Error getting extended fragment", e);
		}
		return result;
	}

}
