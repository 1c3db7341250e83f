/*
 * Tests ConfigurationFactory loading the configuration named "girders/app" for the mode kept in
 * shared preferences. Loaded configs are cached by name until clearCachedConfigurations, which
 * runs before each test so no cached object leaks between tests. The tests also cover a stored
 * mode name that does not match and a configuration name with no file.
 */
package com.albedor.android.girders.core.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.io.file.SharedPreferencesStorage;
import com.typesafe.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Before
    public void clear() {
        ConfigurationFactory.clearCachedConfigurations();
    }

    @Test
    public void loadsTheSectionOfTheStoredModeOverModules() {
        Config production = ConfigurationFactory.load("girders/app");
        assertEquals("http://prod", production.getString("url"));
        assertEquals(10, production.getInt("timeout"));
        assertEquals(3, production.getInt("retries"));
        // A second load of the same name returns the identical cached object.
        assertSame(production, ConfigurationFactory.load("girders/app"));

        // Setting the mode stores the enum's name, "STAGING", under the key "configuration.mode".
        ConfigurationFactory.setConfigurationMode(ConfigurationMode.STAGING);
        assertEquals("STAGING", GirdersApp.getInstance().getSharedPreferencesStorage().readString("configuration.mode", null));
        // Changing the mode alone does not touch the cache, so the production object still comes
        // back until the cache is cleared.
        assertSame(production, ConfigurationFactory.load("girders/app"));
        ConfigurationFactory.clearCachedConfigurations();
        Config staging = ConfigurationFactory.load("girders/app");
        assertEquals("http://staging", staging.getString("url"));
        // Timeout stays 10 in staging while url changes, so values outside the mode-specific part
        // are shared by both modes.
        assertEquals(10, staging.getInt("timeout"));
    }

    @Test
    public void unknownModeReadsAsProductionAndMissingConfigFails() {
        SharedPreferencesStorage preferences = GirdersApp.getInstance().getSharedPreferencesStorage();
        // The lowercase "staging" does not match the stored name form, and the load below falls
        // back to production.
        preferences.storeString("configuration.mode", "staging");
        assertEquals("http://prod", ConfigurationFactory.load("girders/app").getString("url"));
        // A name with no configuration behind it fails with ConfigurationException rather than
        // returning an empty config.
        assertThrows(ConfigurationException.class, () -> ConfigurationFactory.load("girders/none"));
    }
}
