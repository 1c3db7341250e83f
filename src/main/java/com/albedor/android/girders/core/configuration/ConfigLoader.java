package com.albedor.android.girders.core.configuration;

import com.typesafe.config.Config;

/**
 * Loads the configuration of one module from some source.
 */
public interface ConfigLoader {

  /**
   * @param resourceBasename the module name, without file extension
   * @return the config, or null if this loader has none for the module
   */
  Config loadConfigFromResource(String resourceBasename);

  /**
   * @return the loader's name, for the log
   */
  String name();
}
