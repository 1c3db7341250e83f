/*
 * Static helpers that build and show alert dialogs: plain error messages, error messages with a
 * custom neutral-button listener, titled dialogs that can start an intent, a no-connection check
 * and an app-update prompt. Most helpers show the dialog immediately and log a RuntimeException
 * instead of throwing it. createPositiveNegativeDialog is the exception: it uses the
 * support-library dialog and returns it unshown, so the caller must call show().
 */
package com.evvaria.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.ConnectionUtils;

public final class MessageUtils {

    private static final String LOG_TAG = "ActivityHelper";

    private MessageUtils() {
        // Not used
    }

    /**
     * Shows an error message dialog box.
     *
     * @param context
     *            the current application context
     * @param message
     *            The error message
     */
    public static void showErrorDialog(Context context, CharSequence message) {
        // A null listener means the neutral button only closes the dialog. Showing a dialog for an
        // activity that is already finishing throws a RuntimeException, which is caught and logged
        // here.
        try {
            new AlertDialog.Builder(context).setMessage(message).setNeutralButton(
                    context.getString(R.string.ok), null)
                    .show();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Can not show error message, screen already gone.", e);
        }
    }

    /**
     * Shows an error message dialog box with an onClickListener.
     */
    public static void showErrorDialogWithClickListener(Context context, CharSequence message,
            DialogInterface.OnClickListener listener) {
    	// Delegates to the four-argument overload with the standard OK label as the button title.
    	showErrorDialogWithClickListener(context, message, listener, R.string.ok);
    }

    public static void showErrorDialogWithClickListener(Context context, CharSequence message,
            DialogInterface.OnClickListener listener, int buttonTitleResId) {
        // buttonTitleResId must be a string resource, because it is resolved through getString
        // before the dialog is built.
        try {
            new AlertDialog.Builder(context).setMessage(message).setNeutralButton(
                    context.getString(buttonTitleResId), listener)
                    .show();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Can not show error message, screen already gone.", e);
        }
    }

    /**
     * Shows an alert message dialog box with a title and optionally a cancel button.
     */
    public static void showDialog(final Context context, CharSequence title, CharSequence message,
            final Intent okIntent,
            boolean cancelButton) {
        try {
            // setCancelable(false) stops the back key and outside touches from closing the dialog,
            // so the user must press one of its buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setTitle(title)
                    .setCancelable(false)
                    .setNeutralButton(context.getText(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // With an intent, OK starts that activity; without one, OK just
                            // cancels the dialog.
                            if (okIntent != null) {
                                context.startActivity(okIntent);
                            } else {
                                dialog.cancel();
                            }
                        }
                    });
            // The cancel button is added only on request. Without it, OK is the only way to leave
            // the dialog.
            if (cancelButton) {
                builder.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
            }
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (RuntimeException e) {
            Log.e("AbstractStandardAct", "Can not show error message, screen already gone.", e);
        }
    }

    /**
     * Checks if there is a connection and displays an error message if not.
     *
     * @return true if the connection is available
     */
    public static boolean checkConnectionAndDisplayMessage(final Activity activity) {
        // Returns the result of the connection check unchanged. The error dialog is shown only
        // when that result is false.
        final boolean connected = ConnectionUtils.hasConnection();
        if (!connected) {
            showErrorDialog(activity, ConnectionUtils.getNoConnectionMessage());
        }
        return connected;
    }

    /**
     * Shows a message for updating the app.
     */
    public static void showAppUpdateMessage(final Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a market: URI for this app's client package, so the dialog's OK button opens the
        // store listing for the app.
        final String uri = "market://details?id=" + Configuration.getClientPackage();
        intent.setData(Uri.parse(uri));

        // The title and message come from resources, with the store name and the app name filled
        // in as format arguments. The cancel button is enabled so the user can skip the update.
        showDialog(
                context,
                context.getText(R.string.app_update_required_title),
                context.getString(R.string.app_update_required_message,
                        "Google Play", context.getText(R.string.app_name)),
                intent, true);
    }

    /**
     * Returns the dialog without showing it. title and message are each set only when non-null.
     * The button resource ids use -1 to mean that no button is wanted.
     */
    public static android.support.v7.app.AlertDialog createPositiveNegativeDialog(Context context, String title,
			String message, int okButtonResId, int cancelButtonResId,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
	    if (title != null) {
		    builder.setTitle(title);
	    }
	    if (message != null) {
		    builder.setMessage(message);
	    }
	    // A button is added only when its resource id is not -1 and its listener is non-null. For
	    // example, okButtonResId set to R.string.yes with a null positiveListener gives no
	    // positive button.
	    if (okButtonResId != -1 && positiveListener != null) {
		    builder.setPositiveButton(okButtonResId, positiveListener);
	    }
	    if (cancelButtonResId != -1 && negativeListener != null) {
		    builder.setNegativeButton(cancelButtonResId, negativeListener);
	    }
		return builder.create();
	}

}
