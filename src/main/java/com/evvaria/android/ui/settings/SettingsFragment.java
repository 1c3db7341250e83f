/*
 * Shows and edits app settings kept in the default shared preferences: switches for real-time
 * data, statistics, beacon use and a hidden demo mode, plus dialogs that pick the startup screen
 * and the server environment. onCreate seeds the environment key, onCreateView binds the rows and
 * sets their visibility from Configuration flags, then updateView copies the stored values into
 * the widgets. Switch states are written back only in onPause through storeValues, while startup
 * screen and environment choices are committed as soon as they are picked. An environment change
 * is applied to Configuration and followed by an update check run through the app dispatcher.
 */
package com.evvaria.android.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.util.concurrent.FutureCallback;
import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.network.NetworksUpdateChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SettingsFragment extends Fragment {
    private static final String LOG_TAG = "SettingsFragment";

    public static final String STARTUP_SCREEN_LOCATE_ME = "locate_me";

    public static final String STARTUP_SCREEN_RECENTS = "recents";
    public static final String STARTUP_SCREEN_FAVORITES = "favorites";

    /**
     * Index-aligned with STARTUP_SCREENS_LABELS: position i of one names the same screen as
     * position i of the other, and position 0 is the fallback for a missing or unknown stored id.
     * showChooseStartupScreenDialog reads exactly three labels, so both arrays must keep three
     * entries in the same order.
     */
    public static final String[] STARTUP_SCREENS_IDS = {STARTUP_SCREEN_LOCATE_ME, STARTUP_SCREEN_RECENTS,
            STARTUP_SCREEN_FAVORITES};

    public static final int[] STARTUP_SCREENS_LABELS = {R.string.locate_me, R.string.recent,
            R.string.favorites};

    // Key for preference values
    public static final String PREFERENCE_KEY_STARTUP_SCREEN = "startScreen";
    /**
     * The boolean keys are written together by storeValues when the fragment pauses, not at the
     * moment a switch is toggled.
     */
    public static final String PREFERENCE_KEY_DOWNLOAD_REAL_TIME_DATA = "download_real_time_data";
    public static final String PREFERENCE_KEY_SEND_STATISTICS = "send_statistics";
    public static final String PREFERENCE_KEY_DEMO_MODE = "demo_mode";
    /**
     * Holds the string from Configuration.ENVIRONMENT.toString(), which updateView and
     * changeEnvironment parse back with valueOf.
     */
    public static final String PREFERENCE_KEY_ENVIRONMENT = "environment";
    public static final String PREFERENCE_KEY_TIME_FORMAT = "time_format";
    public static final String PREFERENCE_KEY_USE_BEACON = "use_beacon";

    /**
     * Bound in onCreateView; onPause reads the switches through these fields.
     */
    private CompoundButton realTimeSwitch;
    private CompoundButton statisticsSwitch;
    private CompoundButton useBeaconSwitch;
    private CompoundButton demoModeSwitch;
    private View useBeaconView;
    private View demoModeView;
    private View environmentView;
    private TextView environmentTextView;
    private View startupScreenView;
    private TextView startupScreenTextView;
    private TextView environmentServerUrlTextView;
    private TextView realTimeDescriptionView;
    private TextView statisticsDescriptionView;
    private TextView useBeaconDescription;
    /**
     * Obtained in onCreate, before any view method reads or writes it.
     */
    private SharedPreferences sharedPreferences;
    private View realTimeView;
    private View statisticsView;
    private View watchView;
    private View watchViewSeparator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The empty-string default lets one check cover both an absent key and a stored empty
        // value. After this block the key holds a name, so later getString defaults for it are
        // only a fallback. commit writes synchronously, so the value is in place before
        // onCreateView reads it.
        String environment = sharedPreferences.getString(PREFERENCE_KEY_ENVIRONMENT, "");
        if ("".equals(environment)) {
            // No environment set yet - use current environment from Configuration class
            Configuration.ENVIRONMENT currentEnvironment = Configuration.getEnvironment();
            String defaultEnvironment = currentEnvironment.toString();
            sharedPreferences.edit().putString(PREFERENCE_KEY_ENVIRONMENT, defaultEnvironment).commit();

        }
        FlurryAgent.logEvent("Settings view shown");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, null);

        watchView = rootView.findViewById(R.id.settingsWatchView);
        watchViewSeparator = rootView.findViewById(R.id.settingsWatchViewSeparator);
        TextView watchSummary = (TextView) rootView.findViewById(R.id.settingsWatchSummary);
        String appName = getString(R.string.app_name);
        watchSummary.setText(getString(R.string.watch_settings_summary, appName));

        realTimeView = rootView.findViewById(R.id.settingsRealTimeView);
        realTimeDescriptionView = (TextView) rootView.findViewById(R.id.settingsRealTimeDescription);
        realTimeSwitch = (CompoundButton) rootView.findViewById(R.id.settingsRealTimeSwitch);
        statisticsView = rootView.findViewById(R.id.settingsStatisticsView);
        statisticsDescriptionView = (TextView) rootView.findViewById(R.id.settingsStatisticsDescription);
        statisticsSwitch = (CompoundButton) rootView.findViewById(R.id.settingStatisticsSwitch);

        demoModeSwitch = (CompoundButton) rootView.findViewById(R.id.settingsDemoModeSwitch);
        demoModeView = rootView.findViewById(R.id.settingsDemoModeView);

        environmentView = rootView.findViewById(R.id.settingsEnvironmentView);
        environmentTextView = (TextView) rootView.findViewById(R.id.settingsEnvironmentTextView);

        startupScreenView = rootView.findViewById(R.id.settingsStartupScreenView);
        startupScreenTextView = (TextView) rootView.findViewById(R.id.settingsStartupScreenTextView);

        environmentServerUrlTextView = (TextView) rootView.findViewById(R.id.settingsEnvironmentServerUrlTextView);

        useBeaconView = rootView.findViewById(R.id.settingsBeaconView);
        useBeaconDescription = (TextView) rootView.findViewById(R.id.settingsBeaconDescription);
        useBeaconSwitch = (CompoundButton) rootView.findViewById(R.id.settingsBeaconSwitch);

        // Opens WatchSettingsActivity; the row can only be tapped when Configuration shows it.
        watchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WatchSettingsActivity.class);
                getActivity().startActivity(intent);
            }
        });

        // A tap anywhere on the row goes through performClick, so the row and the switch toggle
        // the same checked state and any change listener on the switch fires.
        realTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realTimeSwitch.performClick();
            }
        });
        realTimeDescriptionView.setText(getString(R.string.download_real_time_value, appName));

        statisticsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statisticsSwitch.performClick();
            }
        });
        statisticsDescriptionView.setText(getString(R.string.send_statistics_value, appName, appName));

        useBeaconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useBeaconSwitch.performClick();
            }
        });

        startupScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseStartupScreenDialog();
            }
        });

        demoModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                demoModeSwitch.performClick();
            }
        });

        environmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseEnvironmentDialog();
            }
        });

        // Demo mode is hidden
        demoModeView.setVisibility(View.GONE);

        // Hide Beacon feature from the user depending on Configuration parameter
        if (Configuration.isSettingsShowBeacon()) {
            useBeaconView.setVisibility(View.VISIBLE);
            // Toggling starts or stops beacon listening at once, while the stored value only
            // changes on pause. updateView later calls setChecked with this listener already
            // attached, so a stored value that differs from the layout's initial state also starts
            // or stops listening when the view is created.
            useBeaconSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        App.getInstance().startBeaconListening();
                    } else {
                        App.getInstance().stopBeaconListening();
                    }
                }
            });
        } else {
            useBeaconView.setVisibility(View.GONE);
        }

        // Hide Real time data feature from the user depending on Configuration parameter
        if (Configuration.isSettingsShowRealtime()) {
            realTimeView.setVisibility(View.VISIBLE);
        } else {
            realTimeView.setVisibility(View.GONE);
        }

        if (Configuration.isSettingsShowWatch()) {
            watchView.setVisibility(View.VISIBLE);
            watchViewSeparator.setVisibility(View.VISIBLE);
        } else {
            watchView.setVisibility(View.GONE);
            watchViewSeparator.setVisibility(View.GONE);
        }

        // In production the environment picker and server URL are hidden, and onPause does not
        // apply environment changes either.
        if (App.getInstance().isProduction()) {
            // It is a production (release) version of the app. Hide environment related stuff.
            View environmentSeparator = rootView.findViewById(R.id.settingsEnvironmentSeparator);
            environmentSeparator.setVisibility(View.GONE);
            environmentView.setVisibility(View.GONE);
            environmentServerUrlTextView.setVisibility(View.GONE);
        }

        // Runs after all listeners and visibility are set, so the widgets open showing the stored
        // values.
        updateView();

        return rootView;
    }

    /**
     * Names are added in enum declaration order, so list row i maps back to environments[i]. The
     * current key comes from preferences, falling back to Configuration; if no constant matches,
     * row 0 is preselected. Example: with three environments and the stored key equal to the
     * second constant's name, selectedIndex ends at 1.
     */
    private void showChooseEnvironmentDialog() {
        List<String> environmentNames = new ArrayList<>();
        int selectedIndex = 0;
        int i = 0;
        final Configuration.ENVIRONMENT[] environments = Configuration.ENVIRONMENT.values();
        String currentEnvironmentKey = sharedPreferences.getString(PREFERENCE_KEY_ENVIRONMENT, Configuration.getEnvironment().toString());
        for (Configuration.ENVIRONMENT environment : environments) {
            environmentNames.add(environment.getDisplayName());
            if (environment.toString().equals(currentEnvironmentKey)) {
                selectedIndex = i;
            }
            i++;
        }
        final String[] items = environmentNames.toArray(new String[]{});
        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // At click time the list's checked position is the tapped row, and it
                        // indexes environments directly.
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        Configuration.ENVIRONMENT selectedEnvironment = environments[selectedPosition];
                        environmentTextView.setText(selectedEnvironment.getDisplayName());
                        // Committed before changeEnvironment, because that method compares the
                        // stored key with Configuration's current environment; without the commit
                        // it would see no change and skip the update check.
                        sharedPreferences.edit().putString(PREFERENCE_KEY_ENVIRONMENT, selectedEnvironment.toString()).commit();
                        changeEnvironment();
                        // Update the URL displayed as well
                        environmentServerUrlTextView.setText(Configuration.getUpdateManifestUrl());
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Preselects the stored screen; when the key is absent, getString returns null,
     * getStartupScreenPosition returns 0, and the first row is checked.
     */
    private void showChooseStartupScreenDialog() {
        String startupScreenId = sharedPreferences.getString(PREFERENCE_KEY_STARTUP_SCREEN, null);
        int selectedIndex = getStartupScreenPosition(startupScreenId);
        final CharSequence[] STARTUP_SCREENS_LABELS_TEXT = {getText(STARTUP_SCREENS_LABELS[0]),
                getText(STARTUP_SCREENS_LABELS[1]), getText(STARTUP_SCREENS_LABELS[2])};
        new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(STARTUP_SCREENS_LABELS_TEXT, selectedIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // The row index maps through STARTUP_SCREENS_IDS, so picking the second
                        // row stores "recents".
                        String startupScreenId = STARTUP_SCREENS_IDS[selectedPosition];
                        sharedPreferences.edit().putString(PREFERENCE_KEY_STARTUP_SCREEN, startupScreenId).commit();
                        // Only the label: updateView() would reset the switches, which are stored
                        // on pause, to their stored values.
                        startupScreenTextView.setText(getLabelForStartupScreenId(startupScreenId));
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Pushes every stored setting into the widgets and overwrites any switch state not yet saved,
     * so it suits only moments when the widgets should match storage. The stored environment key
     * must be a constant name of Configuration.ENVIRONMENT, because valueOf throws
     * IllegalArgumentException for any other string.
     */
    private void updateView() {
        // A switch whose key has never been stored is checked, including demo mode, whose row is
        // hidden; statistics start unchecked, as AbstractStandardActivity reads them.
        realTimeSwitch.setChecked(sharedPreferences.getBoolean(PREFERENCE_KEY_DOWNLOAD_REAL_TIME_DATA, true));
        statisticsSwitch.setChecked(sharedPreferences.getBoolean(PREFERENCE_KEY_SEND_STATISTICS, false));
        useBeaconSwitch.setChecked(sharedPreferences.getBoolean(PREFERENCE_KEY_USE_BEACON, true));
        demoModeSwitch.setChecked(sharedPreferences.getBoolean(PREFERENCE_KEY_DEMO_MODE, true));
        String storedEnvironmentKey = sharedPreferences.getString(PREFERENCE_KEY_ENVIRONMENT, Configuration.getEnvironment().toString());
        Configuration.ENVIRONMENT environment = Configuration.ENVIRONMENT.valueOf(storedEnvironmentKey);
        environmentTextView.setText(environment.getDisplayName());
        // The URL comes from Configuration's active environment rather than from the stored key;
        // the two differ until changeEnvironment applies the stored one.
        environmentServerUrlTextView.setText(Configuration.getUpdateManifestUrl());

        String startupScreenId = sharedPreferences.getString(PREFERENCE_KEY_STARTUP_SCREEN, null);
        startupScreenTextView.setText(getLabelForStartupScreenId(startupScreenId));
    }

    /**
     * Resolves the id to its index and then to its label resource; a null or unknown id gets the
     * label at position 0.
     */
    private String getLabelForStartupScreenId(String startupScreen) {
        int position = getStartupScreenPosition(startupScreen);
        int stringResourceId = STARTUP_SCREENS_LABELS[position];
        return getString(stringResourceId);
    }

    /**
     * Linear search that calls equals on the constant, so a null argument simply never matches.
     * Example: "favorites" returns 2, while null or an unlisted id returns 0.
     */
    private int getStartupScreenPosition(String startupScreenId) {
        int position = 0;
        for (int i = 0; i < STARTUP_SCREENS_IDS.length; i++) {
            String id = STARTUP_SCREENS_IDS[i];
            if (id.equals(startupScreenId)) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override
    public void onPause() {
        super.onPause();

        // After a pick in the environment dialog the new environment is already applied, so this
        // call only acts if the stored key and Configuration still differ.
        if (!App.getInstance().isProduction()) {
            // If the environment is changed, 1) change the environment used by the app, 2) trigger a new update check.
            changeEnvironment();
        }

        // Store changed values
        storeValues();
    }

    /**
     * Compares by string: when the stored key equals the active environment nothing happens and no
     * update check runs. Otherwise the parsed environment is set, Configuration is initialised
     * again with the activity, and an update check starts. An exception from any of these steps is
     * logged and not rethrown, so the settings screen keeps running.
     */
    private void changeEnvironment() {
        String currentEnvironment = Configuration.getEnvironment().toString();
        String newEnvironment = sharedPreferences.getString(PREFERENCE_KEY_ENVIRONMENT, currentEnvironment);
        if (!currentEnvironment.equals(newEnvironment)) {
            try {
                Configuration.ENVIRONMENT env = Configuration.ENVIRONMENT.valueOf(newEnvironment);
                if (env != null) {
                    // Environment has changed. Apply it and check for updates.
                    Configuration.setEnvironment(env);
                    Configuration.init(getActivity());
                    startManifestUpdateCheck();
                }
            } catch (Exception e) {
                Log.e("SettingsActivity", "Error while changing environment", e);
            }
        }
    }

    private void startManifestUpdateCheck() {
        // Hands NetworksUpdateChecker.checkForUpdates to the app dispatcher and reacts through the
        // callback: success does nothing and failure is only logged.
        App.getInstance().getDispatcher().execute(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                NetworksUpdateChecker.checkForUpdates();
                return null;
            }
        }).resultTo(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(LOG_TAG, "Error checking for updates");
            }
        });
    }

    /**
     * Writes all four switches through one editor and a single synchronous commit, including demo
     * mode, whose row is hidden, so its stored value stays whatever updateView loaded into the
     * switch.
     */
    private void storeValues() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREFERENCE_KEY_DOWNLOAD_REAL_TIME_DATA, realTimeSwitch.isChecked());
        editor.putBoolean(PREFERENCE_KEY_SEND_STATISTICS, statisticsSwitch.isChecked());
        editor.putBoolean(PREFERENCE_KEY_DEMO_MODE, demoModeSwitch.isChecked());
        editor.putBoolean(PREFERENCE_KEY_USE_BEACON, useBeaconSwitch.isChecked());
        editor.commit();
    }

    /**
     * Takes no arguments; the fragment reads all of its state from the default shared preferences.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }
}
