/*
 * Checks that the Application the test runner builds from the manifest is the app's own singleton,
 * and that Configuration, read for production, yields the expected settings while every service
 * getter returns an object. Configuration is static and shared across tests: an environment is
 * chosen with setEnvironment and takes effect only when init runs afterwards. The other tests
 * switch the environment, pass null, or store an environment preference, and then check which
 * analytics key init loaded. The @After method restores production so that no test inherits
 * another's environment.
 */
package com.evvaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.evvaria.android.Configuration.ENVIRONMENT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void resetEnvironment() throws Exception {
        // Configuration keeps its values in static state that outlives a test. Without resetting
        // to production and running init again, a test that switched to a staging environment
        // would leave its staging key for whichever test runs next.
        Configuration.setEnvironment(ENVIRONMENT.production);
        Configuration.init(App.getInstance());
    }

    @Test
    public void appFromManifestStartsWithConfigurationAndServices() {
        App app = App.getInstance();
        // The runner creates the manifest's Application subclass, and App.getInstance returns that
        // same object, so the singleton is set from the Application itself.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ch.blt.mobile.android.App);
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertTrue(app.isProduction());
        assertEquals("2.9.1", app.getVersion());

        assertEquals("http://127.0.0.1:8089/manifest.xml", Configuration.getUpdateManifestUrl());
        assertEquals("android", Configuration.getClientPlatformId());
        assertEquals(-1, Configuration.getDeparturesStartOffset());
        assertTrue(Configuration.isRecentEnabled());
        // This is compared with Configuration rather than a constant, so the test holds whatever
        // the configuration says about onboarding.
        assertEquals(Configuration.getIsOnboardingEnable(), app.isOnboardingEnabled());
        assertEquals("production-key", Configuration.getFlurryApplicationKey());

        assertNotNull(app.getNetworksManager());
        assertNotNull(app.getScheduleManager());
        assertNotNull(app.getDatabaseManager());
        assertNotNull(app.getScheduleDatabaseService());
        assertNotNull(app.getDeparturesService());
        assertNotNull(app.getStationService());
        assertNotNull(app.getStationSearchService());
        assertNotNull(app.getLineManager());
        assertNotNull(app.getLineIconDrawer());
        assertNotNull(app.getTicketingAppStarter());
        assertNotNull(app.getWatchNotificationsStorage());
        assertNotNull(app.getOnboardingService());
        assertNotNull(app.getDispatcher());
        assertNotNull(app.getSharedPreferencesStorage());
        // Calling the getter twice and asserting the same instance shows that the external link
        // service is created once and then reused.
        assertSame(app.getExternalLinkService(), app.getExternalLinkService());
    }

    @Test
    public void environmentFileOverridesGeneralConfiguration() throws Exception {
        // The environment file replaces only the keys it defines. The analytics key changes, while
        // the client platform id still comes from the general configuration.
        Configuration.setEnvironment(ENVIRONMENT.staging_blt);
        Configuration.init(App.getInstance());
        assertEquals("staging_blt-key", Configuration.getFlurryApplicationKey());
        assertEquals("android", Configuration.getClientPlatformId());

        Configuration.setEnvironment(ENVIRONMENT.staging_zvv);
        Configuration.init(App.getInstance());
        assertEquals("staging_zvv-key", Configuration.getFlurryApplicationKey());
    }

    @Test
    public void unknownEnvironmentFallsBackToProduction() throws Exception {
        // A null environment must not fail init; it loads the production key.
        Configuration.setEnvironment(null);
        Configuration.init(App.getInstance());
        assertEquals("production-key", Configuration.getFlurryApplicationKey());
    }

    @Test
    public void productionBuildIgnoresEnvironmentPreference() throws Exception {
        // An environment preference is stored before init, yet init still reports production, so
        // in this build the preference does not select the environment.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("environment", "staging").commit();
        Configuration.init(App.getInstance());
        assertEquals(ENVIRONMENT.production, Configuration.getEnvironment());
        assertEquals("production-key", Configuration.getFlurryApplicationKey());
    }
}
