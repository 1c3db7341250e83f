/*
 * Stores the configuration mode as its enum constant name in the app's shared preferences storage
 * under a fixed key, and reads it back as the enum.
 */
package com.albedor.android.girders.core.configuration;

import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

/**
 * Android configuration mode provider implementation. Stores/reads the configuration mode from the shared preferences storage.
 */
public class AndroidConfigurationModeProvider implements ConfigurationModeProvider {
  private static final String LOG_TAG = "AndroidConfModeP";
  private static final String CONFIGURATION_MODE_KEY = "configuration.mode";

  @Override
  public ConfigurationMode readConfigurationMode() {
    // An absent key yields the PRODUCTION name, so nothing stored means PRODUCTION.
    String configurationModeString = GirdersApp.getInstance().getSharedPreferencesStorage().readString(CONFIGURATION_MODE_KEY, ConfigurationMode.PRODUCTION.name());
    ConfigurationMode configurationMode;
    // valueOf is case-sensitive and throws for any name that is not a constant, e.g. a stored
    // "production", so an unreadable value also falls back to PRODUCTION.
    try {
      configurationMode = ConfigurationMode.valueOf(configurationModeString);
    } catch (RuntimeException re) {
      Log.i(LOG_TAG, "Cannot parse configuration mode, set to PRODUCTION");
      configurationMode = ConfigurationMode.PRODUCTION;
    }
    return configurationMode;
  }

  @Override
  public void setConfigurationMode(ConfigurationMode configurationMode) {
    GirdersApp.getInstance().getSharedPreferencesStorage().storeString(CONFIGURATION_MODE_KEY, configurationMode.name());
  }
}
