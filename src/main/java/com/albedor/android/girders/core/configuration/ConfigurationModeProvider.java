package com.albedor.android.girders.core.configuration;

/**
 * Reads and stores the current configuration mode.
 */
public interface ConfigurationModeProvider {

  ConfigurationMode readConfigurationMode();

  void setConfigurationMode(ConfigurationMode configurationMode);
}
