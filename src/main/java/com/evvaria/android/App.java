/*
 * Application subclass that publishes itself through a static instance, loads the configuration at
 * start and then builds one object of each schedule, station, database and UI service, which plain
 * getters hand out. Each dependency is built before the objects that take it: the database manager
 * before the line manager and the schedule database service, the icon drawer before that service.
 * The three REST-backed services are built lazily instead, by buildRestServices, which each of
 * their getters calls first, so they follow the networks manifest that NetworksManager reports as
 * installed. The beacon calls only log.
 */
package com.evvaria.android;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;
import com.evvaria.android.backend.RestService;
import com.evvaria.android.core.BuildConfig;
import com.evvaria.android.external_link.ExternalLinkService;
import com.evvaria.android.line.LineServiceWithNetworking;
import com.evvaria.android.line.LineServiceWithNetworkingAndCache;
import com.evvaria.android.network.NetworksManager;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.schedule.DeparturesService;
import com.evvaria.android.network.schedule.ScheduleManager;
import com.evvaria.android.network.schedule.line.LineIconDrawerImpl;
import com.evvaria.android.network.schedule.line.LineManagerImpl;
import com.evvaria.android.service.StationSearchService;
import com.evvaria.android.service.StationService;
import com.evvaria.android.service.db.DatabaseManager;
import com.evvaria.android.service.schedule.BasicScheduleDatabaseService;
import com.evvaria.android.service.schedule.LineIconDrawer;
import com.evvaria.android.service.schedule.LineManager;
import com.evvaria.android.service.schedule.ScheduleDatabaseManager;
import com.evvaria.android.station.StationServiceWithNetworking;
import com.evvaria.android.station.StationServiceWithNetworkingAndCache;
import com.evvaria.android.timetable.TimetableByStopsService;
import com.evvaria.android.ui.TicketingAppStarter;
import com.evvaria.android.ui.service.onboarding.OnboardingService;
import com.evvaria.android.ui.settings.WatchNotificationsStorage;

/**
 * The application: loads the configuration and holds the one instance of each manager and
 * service the app uses.
 */
public class App extends GirdersApp {

    private static final String LOG_TAG = "App";

    /**
     * Null until onCreate runs, so getInstance gives null to any caller that runs before the
     * framework has created the application.
     */
    private static App instance;

    private NetworksManager networksManager;
    private ScheduleManager scheduleManager;
    private ScheduleDatabaseManager databaseManager;
    private LineManager lineManager;
    private LineIconDrawer lineIconDrawer;
    private BasicScheduleDatabaseService scheduleDatabaseService;
    private DeparturesService departuresService;
    private StationService stationService;
    private StationSearchService stationSearchService;
    private ExternalLinkService externalLinkService;
    private TicketingAppStarter ticketingAppStarter;
    private WatchNotificationsStorage watchNotificationsStorage;
    private OnboardingService onboardingService;

    /**
     * The services over the REST backend use the first installed network, so they are built on
     * first use and again once another manifest is installed.
     */
    private NetworksManifest restServiceManifest;
    /**
     * Written only by buildRestServices; they stay null until a network is installed, so their
     * getters can return null.
     */
    private StationServiceWithNetworking stationServiceWithNetworking;
    private LineServiceWithNetworking lineServiceWithNetworking;
    private TimetableByStopsService timetableByStopsService;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: the static initialisers of Configuration and InstructionsExecutor read it.
        instance = this;
        super.onCreate();

        // A failed configuration load is only logged: startup goes on, and the managers below are
        // still built.
        try {
            Configuration.init(this);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error loading the configuration", e);
        }

        // Built first among the managers, because the lazy REST services read the installed
        // manifest from it.
        networksManager = new NetworksManager();
        scheduleManager = new ScheduleManager();
        // One database manager is shared: the line manager and the schedule database service both
        // receive it, so they must be built after it.
        databaseManager = new ScheduleDatabaseManager(new DatabaseManager(this));
        lineManager = new LineManagerImpl(databaseManager);
        lineIconDrawer = new LineIconDrawerImpl(this);
        scheduleDatabaseService = new BasicScheduleDatabaseService(this, databaseManager, lineIconDrawer, lineManager);
        departuresService = new DeparturesService();
        stationService = new StationService();
        stationSearchService = new StationSearchService();
        externalLinkService = new ExternalLinkService();
        ticketingAppStarter = new TicketingAppStarter();
        watchNotificationsStorage = new WatchNotificationsStorage();
        onboardingService = new OnboardingService();
    }

    public String getVersion() {
        try {
            // Asks the package manager for this package's version name; the build-time name is the
            // fallback when the lookup throws.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * A build is a production build unless it is debuggable.
     */
    public boolean isProduction() {
        // Masks the debuggable bit out of the flags: a non-zero result means a debuggable build
        // and gives false, a zero result gives true.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public boolean isOnboardingEnabled() {
        return Configuration.getIsOnboardingEnable();
    }

    /**
     * The project holds no beacon support: the setting is only stored, nothing listens.
     */
    public void startBeaconListening() {
        Log.i(LOG_TAG, "Beacon listening is not supported");
    }

    public void stopBeaconListening() {
        Log.i(LOG_TAG, "Beacon listening is not supported");
    }

    public NetworksManager getNetworksManager() {
        return networksManager;
    }

    public ScheduleManager getScheduleManager() {
        return scheduleManager;
    }

    public ScheduleDatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public LineManager getLineManager() {
        return lineManager;
    }

    public LineIconDrawer getLineIconDrawer() {
        return lineIconDrawer;
    }

    public BasicScheduleDatabaseService getScheduleDatabaseService() {
        return scheduleDatabaseService;
    }

    public DeparturesService getDeparturesService() {
        return departuresService;
    }

    public StationService getStationService() {
        return stationService;
    }

    public StationSearchService getStationSearchService() {
        return stationSearchService;
    }

    public ExternalLinkService getExternalLinkService() {
        return externalLinkService;
    }

    public TicketingAppStarter getTicketingAppStarter() {
        return ticketingAppStarter;
    }

    public WatchNotificationsStorage getWatchNotificationsStorage() {
        return watchNotificationsStorage;
    }

    public OnboardingService getOnboardingService() {
        return onboardingService;
    }

    public StationServiceWithNetworking getStationServiceWithNetworking() {
        // Builds or rebuilds first, so the service matches the installed manifest; without an
        // installed network the field is left as it was, which is null if nothing was built yet.
        buildRestServices();
        return stationServiceWithNetworking;
    }

    public LineServiceWithNetworking getLineServiceWithNetworking() {
        buildRestServices();
        return lineServiceWithNetworking;
    }

    public TimetableByStopsService getTimetableByStopsService() {
        buildRestServices();
        return timetableByStopsService;
    }

    /**
     * RestService needs an installed network: without one the services are not built.
     */
    private synchronized void buildRestServices() {
        NetworksManifest manifest = networksManager.getInstalledNetworksManifest();
        // A null manifest, or one with an empty network list, returns early and leaves any
        // services built earlier in place.
        if (manifest == null || manifest.getNetworks().isEmpty()) {
            return;
        }
        // Compares by identity: a newly installed manifest object causes a rebuild even if it
        // holds the same networks, while repeated calls with the same object reuse the existing
        // services.
        if (manifest != restServiceManifest || stationServiceWithNetworking == null) {
            // One RestService is shared by all three services, so they are replaced together and
            // always use the same networks manager.
            RestService restService = new RestService(networksManager);
            stationServiceWithNetworking = new StationServiceWithNetworkingAndCache(restService);
            lineServiceWithNetworking = new LineServiceWithNetworkingAndCache(restService);
            timetableByStopsService = new TimetableByStopsService(restService);
            // Recorded only after all three services exist, so the next call treats them as
            // current for this manifest.
            restServiceManifest = manifest;
        }
    }
}
