package com.albedor.android.girders.core.configuration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

/**
 * Loads a config from the classpath resource named by the basename, with any of the extensions
 * .conf, .json or .properties.
 */
public class ClasspathConfigLoader implements ConfigLoader {

  @Override
  public Config loadConfigFromResource(String resourceBasename) {
    try {
      return ConfigFactory.parseResourcesAnySyntax(getClass().getClassLoader(), resourceBasename,
          ConfigParseOptions.defaults().setAllowMissing(false));
    } catch (ConfigException.IO e) {
      // no such resource
      return null;
    }
  }

  @Override
  public String name() {
    return "ClasspathConfigLoader";
  }
}
