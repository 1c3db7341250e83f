/*
 * Base activity that shows up navigation in the support action bar and closes itself when home is
 * pressed. It also opens a FlurryAgent session in onStart and ends it in onStop, but only in
 * production and only when the user's send_statistics preference is on. The preference is read
 * once in onCreate, so a change made while this instance lives is not seen until the activity is
 * recreated.
 */
package com.evvaria.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.ui.base.ExtendingSupportActivity;

/**
 * Base class for activities with up navigation and statistics sessions.
 */
public abstract class AbstractStandardActivity
        extends ExtendingSupportActivity {

    private boolean sendStatistics;

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so no statistics are sent unless the user has turned the preference
        // on.
        sendStatistics = sharedPreferences.getBoolean("send_statistics", false);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up-navigation
        // setup is skipped in that case.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home just finishes this activity instead of navigating to a declared parent, so
                // the user returns to whatever lies below it on the back stack.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void showDialog(CharSequence title, CharSequence message, Intent okIntent, boolean cancelButton) {
        MessageUtils.showDialog(this, title, message, okIntent, cancelButton);
    }

    /**
     * Shows an error message dialog box.
     *
     * @param message
     *            The error message
     * @param listener
     * 			  The listener for the neutral button
     */
    public void showErrorMessageWithClickListener(CharSequence message, DialogInterface.OnClickListener listener) {
    	MessageUtils.showErrorDialogWithClickListener(this, message, listener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop uses the same condition as this check. Because sendStatistics is fixed after
        // onCreate, every session started here is ended there.
        if (App.getInstance().isProduction() && sendStatistics) {
            FlurryAgent.onStartSession(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (App.getInstance().isProduction() && sendStatistics) {
            FlurryAgent.onEndSession(this);
        }
    }
}
