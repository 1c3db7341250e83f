/*
 * Loads a Typesafe config from the Android raw resource named by the base name, parsing it as
 * UTF-8 and resolving its substitutions. A missing resource or a failed parse is logged and yields
 * null, which lets ConfigurationFactory fall back to its next loader or report the file as not
 * found.
 */
package com.albedor.android.girders.core.configuration;

import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class RawConfigLoader implements ConfigLoader {
  private static final String LOG_TAG = "RawConfigLoader";

  @Override
  public Config loadConfigFromResource(String resourceBasename) {
    Config config = null;

    // Check if there is a raw resource holding the configuration
    int resourceId = GirdersApp.getInstance().getResources().getIdentifier(resourceBasename, "raw", GirdersApp.getInstance().getPackageName());
    // getIdentifier gives 0 when no raw resource has that name.
    if (resourceId > 0) {
      final InputStream is = GirdersApp.getInstance().getResources().openRawResource(resourceId);
      if (is != null) {
        Reader reader = null;
        try {
          reader = new InputStreamReader(is, Charset.forName("UTF-8"));
          config = ConfigFactory.parseReader(reader);
          if (config != null) {
            config = config.resolve();
          }
        } catch (Exception e) {
          Log.e(LOG_TAG, "Failed to read configuration for: " + resourceBasename, e);
        } finally {
          // Closing the reader also closes the wrapped resource stream.
          IOUtils.closeQuietly(reader);
        }
        return config;
      }
    }
    Log.w(LOG_TAG, "Cannot load default config file for module " + resourceBasename + ", please check the raw folder");
    return config;
  }

  @Override
  public String name() {
    // ConfigurationFactory prints this name in its load debug messages.
    return LOG_TAG;
  }
}
