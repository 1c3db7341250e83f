package com.albedor.android.girders.core.configuration;

/**
 * The mode the application runs in. The config section named by the key overrides the top-level
 * values.
 */
public enum ConfigurationMode {
  PRODUCTION("production"), STAGING("staging"), DEVELOPMENT("development");

  private final String key;

  ConfigurationMode(String key) {
    this.key = key;
  }

  /**
   * @return the path of this mode's section in a config
   */
  public String getKey() {
    return key;
  }
}
