/*
 * Builds intents that open a ticketing app, falling back to the app's store page, and starts them.
 * When starting fails, it asks the user whether to open the store instead. buildIntent first
 * checks whether the package is installed and then chooses between an explicit action intent, the
 * package's launcher intent and a market URL. The didok value is attached as an extra only when an
 * installed package was found.
 */
package com.evvaria.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.evvaria.android.Configuration;
import com.evvaria.android.R;

public class TicketingAppStarter {

	/**
	 * context and packageName must be non-null, or a NullPointerException is thrown. marketUrl is
	 * used whenever the package is missing or has no launcher intent.
	 */
	public Intent buildIntent(Context context, String packageName, String action, String didokParameterName, String didokValue,String marketUrl)  {
		if(context == null){
			throw new NullPointerException("No context specified.");
		}
		if(packageName == null){
			throw new NullPointerException("No package name specified.");
		}
		Intent intent;
		if(isPackageInstalled(packageName, context)){
			// The action is used only when the configuration allows it and the action string is
			// non-empty. For example, action "" with the package installed falls through to the
			// launcher intent.
			boolean useActionForTicketApp = !Configuration.isDoNotUseActionForTicketApp();
			if(useActionForTicketApp && !TextUtils.isEmpty(action)){
				intent = new Intent(action);
				intent.setPackage(packageName);
				// FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
				// activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			} else {
				intent = getLauncherOrMarketIntent(marketUrl, packageName, context);
			}

			// This runs for whichever intent the installed branch produced, including the market
			// fallback from getLauncherOrMarketIntent.
			if (isNotEmptyDidok(didokValue)) {
	    		intent.putExtra(didokParameterName, didokValue);
	        }
		} else {
			// No didok extra is added when the package is not installed.
			intent = getMarketIntent(marketUrl);
		}
		return intent;
	}

	public void startTicketingIntentOrShowDialog(Context context, Intent intent, String marketUrl) {
		try {
    		context.startActivity(intent);
    	} catch(ActivityNotFoundException exception) {
    		// Reached when no activity can handle the intent. The user is asked whether to open
    		// marketUrl instead.
    		showAlert(context, context.getString(R.string.update_dialog_message), marketUrl);
    	}
	}

	public String getMarketUrlForPackage(String ticketAppPackage) {
		return "market://details?id=" + ticketAppPackage;
	}

	private Intent getLauncherOrMarketIntent(String marketUrl, String packageName, Context context) {
		// getLaunchIntentForPackage returns null when the package has no launcher activity, which
		// triggers the market fallback.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if(intent == null){
			intent = getMarketIntent(marketUrl);
		}
		return intent;
	}

	private Intent getMarketIntent(String market) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(market));
	}

    private void showAlert(final Context context, String message, final String url) {
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        // The same listener serves both buttons. Only the positive button acts; the
    	        // negative button just closes the dialog.
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	        	Intent marketIntent = getMarketIntent(url);
    	        	try {
    	        		context.startActivity(marketIntent);
    	        	} catch (ActivityNotFoundException exception) {
    	        		// No store app either, so there is nothing to open.
    	        	}
    	            break;
    	        }
    	    }
    	};

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(message).setPositiveButton(R.string.yes, dialogClickListener)
    	    .setNegativeButton(R.string.no, dialogClickListener).show();
	}

    private boolean isNotEmptyDidok(String didokValue){
    	// A value made only of whitespace, such as "  ", counts as empty, so no extra is added for
    	// it.
    	return didokValue != null && didokValue.trim().length() > 0;
    }

    private boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that exception is mapped to false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
