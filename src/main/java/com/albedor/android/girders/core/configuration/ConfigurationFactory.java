package com.albedor.android.girders.core.configuration;

import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and caches Typesafe configurations using the custom, classpath or raw resource config loaders.
 */
public class ConfigurationFactory {
  private static final String APP_CONFIG_KEY = "application";
  private static final Logger logger = LoggerFactory.getLogger(ConfigurationFactory.class);
  /**
   * Keyed by resource basename. Holds fully merged and resolved configs until
   * clearCachedConfigurations is called.
   */
  private static Map<String, Config> cachedConfigs = new HashMap<String, Config>();
  private static ClasspathConfigLoader classpathConfigLoader = new ClasspathConfigLoader();
  private static ConfigLoader rawConfigLoader;
  private static ConfigLoader customConfigLoader = null;
  private static ConfigurationModeProvider configurationModeProvider;

  /**
   * Loads the application config.
   * @return the config. Never null
   */
  public static synchronized Config load() {
    return load(APP_CONFIG_KEY);
  }

  /**
   * Tries to load the application config and the config for each configured module. Also reads the section for the current config mode and merges with main configs.
   *
   * @return the merged configurations.
   */
  public static synchronized Config load(final String resourceBasename) {
    // Only the first call for a basename loads anything. Later calls return the cached result even
    // if the mode, provider or loaders have changed since.
    if (!cachedConfigs.containsKey(resourceBasename)) {
      Config result = loadConfigModule(resourceBasename);
      if (result == null) {
        throw new ConfigurationException("Configuration file '" + resourceBasename + "' not found in classpath or the res/raw folder");
      }

      // merge the section of the current configuration mode, if present
      result = loadModeConfig(result);

      // try to load the configs of all the configured modules as well
      Config moduleConfigs = null;
      List<String> modules = null;
      // Read after the mode merge, so a mode section can replace the module list.
      if (result.hasPath("modules")) {
        modules = result.getStringList("modules");
      }

      // withFallback gives the earlier list element precedence, so reversing makes the last-listed
      // module win. Example: modules [a, b] become [b, a], giving b.withFallback(a), and keys in b
      // override a.
      if (modules != null && !modules.isEmpty()) {
        // Modules listed later take precedence over the ones listed earlier
        moduleConfigs = loadAllModuleConfigs(Lists.reverse(modules));
      }

      if (moduleConfigs != null) {
        // The application's own values always win over any module's.
        result = result.withFallback(moduleConfigs);
      }

      // Using the "fallback" logic resolve all the configuration
      result = result.resolve();

      // Substitutions are resolved only after all fallbacks are attached, so a reference may point
      // to a key defined in a module.
      cachedConfigs.put(resourceBasename, result);
    }

    return cachedConfigs.get(resourceBasename);
  }

  /**
   * Reads the config mode and merges the corresponding section of the given config onto it.
   *
   * @param config The config to merge onto.
   * @return The merged configuration.
   */
  private static Config loadModeConfig(final Config config) {
    String currentConfigurationMode = readConfigurationMode().getKey();
    Config result = config;

    // An empty mode key or a missing section leaves the config unchanged. A path holding a
    // non-object value makes getConfig throw.
    if (!StringUtils.isEmpty(currentConfigurationMode) && config.hasPath(currentConfigurationMode)) {
      // Values in the mode section override the top-level ones. The section itself also stays in
      // the result.
      result = config.getConfig(currentConfigurationMode).withFallback(result);
    }

    return result;
  }

  /**
   * Loads all configs for the given list of configurations.
   * @param modules The list of module config names
   * @return the merged configurations, or null if none were loaded.
   */
  private static Config loadAllModuleConfigs(final List<String> modules) {
    Config result = null;
    // Null or empty input returns null, which the caller treats as no modules. Each load call is
    // cached under its own name and throws if that module's file is missing.
    if (modules != null && modules.size() > 0) {
      for (final String moduleName : modules) {
        Config moduleConfig = load(moduleName);
        if (result == null) {
          result = moduleConfig;
        } else {
          result = result.withFallback(moduleConfig);
        }
      }
    }

    return result;
  }

  /**
   * Loads the config for the given module, trying the custom, the classpath and the raw config loader in this order.
   * @param resourceBasename the module config name (e.g. application).
   * @return the config, or null if not found
   */
  private static Config loadConfigModule(final String resourceBasename) {
    // The first non-null result wins: custom, then classpath, then raw. A loader left null is
    // skipped.
    Config config = loadConfigResourceWithLoader(customConfigLoader, resourceBasename);
    if (config == null) {
      config = loadConfigResourceWithLoader(classpathConfigLoader, resourceBasename);
    }
    if (config == null) {
      config = loadConfigResourceWithLoader(rawConfigLoader, resourceBasename);
    }
    return config;
  }

  /**
   * Tries to load the configuration from the resource using the given config loader
   * @param loader the config loader, or null to not try this
   * @param moduleName the config name (e.g. application). Withou file extension (automatically loaded by config library)
   * @return the config if readable, null otherwise (e.g. no read permission, file not found)
   */
  private static Config loadConfigResourceWithLoader(final ConfigLoader loader, final String moduleName) {
    Config config;
    if (loader == null) {
      config = null;
    } else {
      try {
        config = loader.loadConfigFromResource(moduleName);
        if (config != null) {
          logger.debug("Configuration for module " + moduleName + " loaded with configLoader " + loader.name());
        } else {
          logger.debug("Cannot load config module " + moduleName + " with configLoader " + loader.name());
        }
      } catch (RuntimeException e) {
        logger.debug("Cannot load config module " + moduleName + " with configLoader " + loader.name(), e);
        config = null;
      }
    }
    return config;
  }

  /**
   * Reads the configuration mode from the configuration mode provider, or defaults to PRODUCTION
   *
   * @return The current configuration mode.
   */
  private static ConfigurationMode readConfigurationMode() {
    ConfigurationMode configurationMode;
    if (configurationModeProvider != null) {
      configurationMode = configurationModeProvider.readConfigurationMode();
    } else {
      // Without a provider the mode is always PRODUCTION.
      configurationMode = ConfigurationMode.PRODUCTION;
    }
    return configurationMode;
  }

  /**
   * Stores the configuration mode
   *
   * @param configurationMode the mode to store
   */
  public static void setConfigurationMode(final ConfigurationMode configurationMode) {
    if (configurationModeProvider != null) {
      configurationModeProvider.setConfigurationMode(configurationMode);
    } else {
      // Nothing is stored in this case, and reads keep returning PRODUCTION.
      logger.warn("No configuration mode provider to store configuration mode {}", configurationMode);
    }
  }

  /**
   * Clears the configurations cached by {@link #load()} or {@link #load(String)}
   */
  public static synchronized void clearCachedConfigurations() {
    // Needed after changing the mode or a loader; otherwise load keeps returning the old result.
    cachedConfigs.clear();
  }

  /**
   * Allows to specify a custom config loader to load configuration.
   *
   * @param configLoader the custom configuration loader, or null
   */
  protected static void setCustomConfigLoader(ConfigLoader configLoader) {
    // Only affects basenames loaded after this call; cached configs are kept.
    customConfigLoader = configLoader;
  }

  public static ConfigurationModeProvider getConfigurationModeProvider() {
    return configurationModeProvider;
  }

  public static void setConfigurationModeProvider(ConfigurationModeProvider configurationModeProvider) {
    ConfigurationFactory.configurationModeProvider = configurationModeProvider;
  }

  /**
   * Sets the config loader used to load configurations from raw resources
   * @param rawConfigLoader The raw configuration loader, or null to not use one
   */
  public static void setRawConfigLoader(ConfigLoader rawConfigLoader) {
    ConfigurationFactory.rawConfigLoader = rawConfigLoader;
  }

  /**
   * @return The currently active raw config loader
   */
  public static ConfigLoader getRawConfigLoader() {
    return rawConfigLoader;
  }
}
