package com.albedor.android.girders.core.configuration;

/**
 * Thrown when a configuration cannot be loaded.
 */
public class ConfigurationException extends RuntimeException {

  public ConfigurationException(String message) {
    super(message);
  }
}
