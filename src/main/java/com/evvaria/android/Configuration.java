/*
 * Loads app-wide settings into static fields from two raw property resources: a general one, and
 * one chosen by the current environment whose keys override the general ones. init first picks the
 * environment from shared preferences, and does so only in non-production builds. It then merges
 * both files into one map, walks this class's declared fields by reflection, and assigns each
 * field the map value under its lowercased name, converted to Boolean, Integer or String. The
 * static initializer runs init when the App instance already exists, and the static getters just
 * return the assigned fields.
 */
package com.evvaria.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Holds configuration values read from raw property resources; a general file is
 * overridden by a file specific to the selected environment.
 */
public final class Configuration {
    /**
     * init matches the stored preference against constant names, not display names, so the stored
     * text must be e.g. staging_zvv rather than Staging ZVV.
     */
    public enum ENVIRONMENT {
        production("Production"),
        staging("Staging"),
        staging_zvv("Staging ZVV"),
        staging_vbsg("Staging VBSG"),
        staging_blt("Staging BLT");

        private String _displayName;

        private ENVIRONMENT(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    /**
     * Stays production unless init finds a valid stored choice or setEnvironment is called; init
     * skips this field by name, so the reflective loop never overwrites it.
     */
    private static ENVIRONMENT environment = ENVIRONMENT.production;

    /**
     * Skipped by name in init; as a static final field it could not be assigned through Field.set
     * in any case.
     */
    private static final String LOG_TAG = "BuildConstants";
    /**
     * init fills each field below from the property key equal to its lowercased name, e.g.
     * DEPARTURES_MAX from departures_max, so renaming a field means renaming its key in the
     * property files too.
     */
    private static String CLIENT_PLATFORM_ID;
    private static String CLIENT_PACKAGE;
    private static String CONTACT_EMAIL;
    private static String UPDATE_MANIFEST_URL;
    private static String BLOG;
    private static String BLOG_URL;
    private static boolean ADS_ENABLED;
    private static String GOOGLE_MAPS_API_KEY_DEV;
    private static String GOOGLE_MAPS_API_KEY_PROD;

    private static int DEPARTURES_START_OFFSET;
    private static int DEPARTURES_END_OFFSET_DAY;
    private static int DEPARTURES_END_OFFSET_NIGHT;
    private static int DEPARTURES_MAX;
    private static boolean DEPARTURES_EXTENDED_SEARCH;
    private static int DEPARTURES_END_OFFSET_EXTENDED1;
    private static int DEPARTURES_END_OFFSET_EXTENDED2;
    private static boolean DEPARTURES_COLORED_LINE_NUMBERS;
    private static boolean DEPARTURES_DISPLAY_RT;
    private static boolean DEPARTURES_SHOW_INCOMPLETE_SCHEDULE_NOTICE;

    private static int LOCATE_ME_RADIUS;
    private static boolean LOCATE_ME_EXTENDED_SEARCH;
    private static int LOCATE_ME_RADIUS_EXTENDED;

    private static boolean RECENT_ENABLED;
    private static boolean MAPS_ENABLED;
    private static boolean TIMETABLE_BY_STOP_ENABLED;
    private static boolean SHOW_RELATIVE_ABSOLUTE_TIME_SWITCH_IN_HEADER;
    private static boolean DEFAULT_TIME_MODE_RELATIVE;
    private static boolean SINGLE_NETWORK_BEHAVIOUR;
    private static String FLURRY_APPLICATION_KEY;
    private static boolean IS_ONBOARDING_ENABLE;
    private static boolean SETTINGS_SHOW_BEACON;
    private static boolean SETTINGS_SHOW_REALTIME;
    private static boolean SETTINGS_SHOW_WATCH;
    private static boolean DO_NOT_USE_ACTION_FOR_TICKET_APP;

    private Configuration() {
    }

    static {
        // Runs on first use of the class; when no App instance exists yet, the fields keep their
        // Java defaults until init is called explicitly, and any failure is logged rather than
        // thrown so class loading still succeeds.
        if (App.getInstance() != null) {
            try {
                Configuration.init(App.getInstance());
            } catch (Exception exc) {
                Log.e(Configuration.getLogTag(), "Error initializing configuration", exc);
            }
        }
    }

    /**
     * Can be called again, e.g. after setEnvironment, to reload every field; reflective and I/O
     * failures propagate to the caller, and fields already assigned by the loop before the failure
     * keep their new values.
     */
    public static void init(Context context)
            throws IOException, SecurityException, IllegalArgumentException, NoSuchFieldException,
            ClassNotFoundException, IllegalAccessException {
        if (!App.getInstance().isProduction()) {
            try {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                // This local variable shadows the static field only inside the try block; after
                // the block, environment again means the static field.
                String environment = sharedPref.getString("environment", ""); //$NON-NLS-1$
                if (environment.length() > 0) {
                    // valueOf throws IllegalArgumentException for an unknown name; it is caught
                    // below as a RuntimeException and logged, leaving the environment unchanged.
                    ENVIRONMENT env = ENVIRONMENT.valueOf(environment);
                    if (env != null) {
                        Configuration.setEnvironment(env);
                    }
                }
            } catch (RuntimeException exc) {
                Log.e(Configuration.getLogTag(), "Error initializing environment", exc);
            }
        }

        Resources resources = context.getResources();

        InputStream is = resources.openRawResource(R.raw.config);

        Map<String, String> values = new HashMap<String, String>();
        // The general file is read first so that the environment file read next overwrites
        // matching keys; e.g. departures_max=10 in config and departures_max=20 in config_staging
        // leaves 20 under staging.
        readConfigurationFromPropertyFiles(is, values);

        int environmentSpecificId;
        // Any environment without its own branch falls back to the production file.
        if (ENVIRONMENT.production.equals(environment)) {
            environmentSpecificId = R.raw.config_production;
        } else if (ENVIRONMENT.staging.equals(environment)) {
            environmentSpecificId = R.raw.config_staging;
        } else if (ENVIRONMENT.staging_zvv.equals(environment)) {
            environmentSpecificId = R.raw.config_staging_zvv;
        } else if (ENVIRONMENT.staging_vbsg.equals(environment)) {
            environmentSpecificId = R.raw.config_staging_vbsg;
        } else if (ENVIRONMENT.staging_blt.equals(environment)) {
            environmentSpecificId = R.raw.config_staging_blt;
        } else {
            environmentSpecificId = R.raw.config_production;
        }

        InputStream inputStream = resources.openRawResource(environmentSpecificId);

        readConfigurationFromPropertyFiles(inputStream, values);

        Class<?> cl = Configuration.class;

        for (Field f : cl.getDeclaredFields()) {
            String name = f.getName();

            // These names are not looked up as property keys, so they are left out of the
            // reflective assignment.
            if ("DEBUGABLE".equals(name)) {
                continue;
            }
            if ("environment".equals(name)) {
                continue;
            }
            if ("LOG_TAG".equals(name)) {
                continue;
            }

            name = name.toLowerCase();
            String value = values.get(name);

            // Convert to the correct type
            Object val = null;
            // Conversion is decided by the text alone: exactly true or false becomes a Boolean,
            // text that isNumeric accepts is parsed as an int (e.g. 30 becomes Integer 30), and
            // anything else stays a String.
            if (value.equals("true") || value.equals("false")) {
                val = Boolean.valueOf(value);
            } else if (isNumeric(value)) {
                val = Integer.parseInt(value);
            } else { // we assume it's a string
                val = value;
            }

            setStaticValue(cl, f, val);
        }
    }

    public static ENVIRONMENT getEnvironment() {
        return environment;
    }

    public static void setEnvironment(ENVIRONMENT env) {
        environment = env;
    }

    private static void setStaticValue(Class<?> cl, Field f, Object value)
            throws SecurityException, NoSuchFieldException, ClassNotFoundException,
            IllegalArgumentException, IllegalAccessException {
        // setAccessible is needed because the fields are private; for a static field Field.get and
        // Field.set ignore their object argument, so passing the old value there does not change
        // which field is written.
        f.setAccessible(true);
        Object oldValue = f.get(cl);
        f.set(oldValue, value);
    }

    private static void readConfigurationFromPropertyFiles(InputStream inputStream,
            Map<String, String> configurationMap) throws IOException {
        // Properties.load reads the stream as ISO 8859-1, so characters outside Latin-1 in the
        // files need unicode escapes; the finally block closes the stream even when loading fails.
        Properties props = new Properties();
        try {
            props.load(inputStream);
        } finally {
            inputStream.close();
        }
        Enumeration<Object> propertyKeyEnumeration = props.keys();

        // Keys already in the map are overwritten, which is what lets the second file override the
        // first.
        while (propertyKeyEnumeration.hasMoreElements()) {
            String propertyName = (String) propertyKeyEnumeration.nextElement();
            String value = props.getProperty(propertyName);
            configurationMap.put(propertyName, value);

        }
    }

    /**
     * Returns true when Double.parseDouble accepts the string, e.g. 30 or 2.5, and false for text
     * such as abc.
     */
    private static boolean isNumeric(String str) {
        boolean result = false;
        try {
            Double.parseDouble(str);
            result = true;
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Getters return whatever init last assigned; before any init they return null, false or 0.
     */
    public static String getClientPlatformId() {
        return CLIENT_PLATFORM_ID;
    }

    public static String getClientPackage() {
        return CLIENT_PACKAGE;
    }

    public static String getContactEmail() {
        return CONTACT_EMAIL;
    }

    public static String getBlog() {
        return BLOG;
    }

    public static String getBlogUrl() {
        return BLOG_URL;
    }

    public static boolean isAdsEnabled() {
        return ADS_ENABLED;
    }

    public static String getFlurryApplicationKey() {
        return FLURRY_APPLICATION_KEY;
    }

    public static String getGoogleMapsApiKeyDev() {
        return GOOGLE_MAPS_API_KEY_DEV;
    }

    public static String getGoogleMapsApiKeyProd() {
        return GOOGLE_MAPS_API_KEY_PROD;
    }

    public static String getUpdateManifestUrl() {
        return UPDATE_MANIFEST_URL;
    }

    public static int getDeparturesStartOffset() {
        return DEPARTURES_START_OFFSET;
    }

    public static int getDeparturesEndOffsetDay() {
        return DEPARTURES_END_OFFSET_DAY;
    }

    public static int getDeparturesEndOffsetNight() {
        return DEPARTURES_END_OFFSET_NIGHT;
    }

    public static int getDeparturesMax() {
        return DEPARTURES_MAX;
    }

    public static boolean isDeparturesExtendedSearch() {
        return DEPARTURES_EXTENDED_SEARCH;
    }

    public static int getDeparturesEndOffsetExtended1() {
        return DEPARTURES_END_OFFSET_EXTENDED1;
    }

    public static int getDeparturesEndOffsetExtended2() {
        return DEPARTURES_END_OFFSET_EXTENDED2;
    }

    public static boolean isDeparturesColoredLineNumbers() {
        return DEPARTURES_COLORED_LINE_NUMBERS;
    }

    public static boolean isDeparturesDisplayRt() {
        return DEPARTURES_DISPLAY_RT;
    }

    public static boolean isDeparturesShowIncompleteScheduleNotice() {
        return DEPARTURES_SHOW_INCOMPLETE_SCHEDULE_NOTICE;
    }

    public static int getLocateMeRadius() {
        return LOCATE_ME_RADIUS;
    }

    public static boolean isLocateMeExtendedSearch() {
        return LOCATE_ME_EXTENDED_SEARCH;
    }

    public static int getLocateMeRadiusExtended() {
        return LOCATE_ME_RADIUS_EXTENDED;
    }

    public static boolean isRecentEnabled() {
        return RECENT_ENABLED;
    }

    public static boolean isTimetableByStopEnabled() {
        return TIMETABLE_BY_STOP_ENABLED;
    }

    public static boolean isMapsEnabled() {
        return MAPS_ENABLED;
    }

    public static boolean isShowRelativeAbsoluteTimeSwitchInHeader() {
        return SHOW_RELATIVE_ABSOLUTE_TIME_SWITCH_IN_HEADER;
    }

    public static boolean isDefaultTimeModeRelative() {
        return DEFAULT_TIME_MODE_RELATIVE;
    }

    public static boolean isSingleNetworkBehaviour() {
        return SINGLE_NETWORK_BEHAVIOUR;
    }

    public static boolean getIsOnboardingEnable() {
        return IS_ONBOARDING_ENABLE;
    }

    public static boolean isSettingsShowBeacon() {
        return SETTINGS_SHOW_BEACON;
    }

    public static boolean isSettingsShowRealtime() {
        return SETTINGS_SHOW_REALTIME;
    }

    public static boolean isSettingsShowWatch() {
        return SETTINGS_SHOW_WATCH;
    }

    public static boolean isDoNotUseActionForTicketApp() {
        return DO_NOT_USE_ACTION_FOR_TICKET_APP;
    }
}
