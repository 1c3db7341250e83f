/*
 * Shows the departures of one station, taking the station and its options from the launching
 * intent's extras. A database fetch draws the list at once, and a real-time request, run as an
 * AsyncTask, replaces those departures when the server answers. A main-thread Handler drives three
 * things: a refresh aligned to the minute while the screen is resumed, a delayed offline-timetable
 * warning that a timely server answer cancels, and the auto-collapse of service alerts. The items
 * field keeps the full departure array. The line filter only hands a subset to a new adapter, so
 * clearing the filter can restore the full list and its scroll position. Tapping a departure opens
 * the trip's stop chain and passes on a depth counter that stops endless nested browsing.
 */
package com.evvaria.android.ui.stations.departure;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Lists;
import com.evvaria.android.App;
import com.evvaria.android.Configuration;
import com.evvaria.android.R;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.core.UiUtils;
import com.evvaria.android.core.UrlUtils;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.network.recent.FavoriteStationsManager;
import com.evvaria.android.network.recent.RecentStationsManager;
import com.evvaria.android.network.schedule.DeparturesFromServer;
import com.evvaria.android.network.schedule.DeparturesService;
import com.evvaria.android.service.schedule.BasicScheduleDatabaseService;
import com.evvaria.android.ui.BackgroundLoadingResult;
import com.evvaria.android.ui.locateme.NearbyStationsActivity;
import com.evvaria.android.ui.stations.departure.pearlchain.PearlChainActivity;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Builds on the parent screen's navigationView, listAdapter, schedule lookups, station ids, time
 * mode and scroll tracking, and acts as the list's click listener.
 */
public class DeparturesActivity extends AbstractTimeActivity implements AdapterView.OnItemClickListener {
	private static final String LOG_TAG = "DeparturesActivity";
	
	public static final String INTENT_EXTRAS_KEY_FROM_TIMESTAMP = "evvaria.departuresFromTimestamp";
	public static final String INTENT_EXTRAS_KEY_STATION_HAS_COMPLETE_SCHEDULE = "evvaria.stationHasCompleteSchedule";
	public static final String INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS = "evvaria.nearbyStationRadius";
	public static final String INTENT_EXTRAS_KEY_START_NUMBER = "evvaria.departuresStartNumber";
	public static final String INTENT_EXTRAS_KEY_ONLY_REAL_TIME = "evvaria.onlyRealtime";
	
	/**
	 * The depth at which a screen stops reacting to departure taps. A screen that receives start
	 * number 4 raises it to 5 and so reaches the limit.
	 */
	public static final int MAX_BROWSING_DEPTH = 5;
	
	/**
	 * The browsing depth of this screen, raised by one from the extra in onCreate.
	 */
	private int startNumber = 0;
	private boolean browsingLimitReached = false;
	/**
	 * Zero means "departures from now". A positive value fixes the reference time, disables the
	 * minute refresh and is passed on to the nearby-stations screen.
	 */
	private long fromTimestamp = 0;
	private int nearbyStationRadius = 0;
	/**
	 * The two steps of a wider search window. The second is only ever set together with the first,
	 * so the pair goes none, first, both.
	 */
	private boolean extendedSearch = false;
	private boolean extendedSearch2 = false;
	/**
	 * Comes from the extras, but onResume clears it when the user has turned off real-time
	 * downloads.
	 */
	private boolean onlyRealTime = false;
	/**
	 * True only when the last fetch took its departures from the server. It decides whether the
	 * minute refresh asks the server or the database, and the adapter receives it too.
	 */
	private boolean realTime = false;
	private boolean realTimeEnabled = true;
	private String stationName;
	private String stationCity;
	
	/**
	 * End of the search window that the departures service returned. The empty-list message
	 * divides it by 60, so 180 reads as 3 hours and anything under 60 gets the 30-minute text.
	 */
	private int endOffset;
		
	/**
	 * The full result of the last fetch, possibly cut to the configured maximum. The line filter
	 * reads from it but never overwrites it.
	 */
	private DepartureListItem[] items;
	
	/**
	 * Created with the activity on the main thread, so every posted runnable may touch views.
	 */
	private Handler handler = new Handler();
	
	private boolean filterMode;
	private TextView filterMessage;
	private String filterLineName;
	private String filterLineEndStation;
	/**
	 * First visible row when the filter was applied, restored when it is cleared.
	 */
	private int lastSavedScrollPosition;
	
	/**
	 * The alerts currently shown. A new list is only drawn when it differs from this one.
	 */
	private List<ServiceAlertMessageListItem> serviceAlerts = null;
	private ViewGroup serviceAlertsLayout = null;
	private boolean serviceAlertsExpanded = true;
	private int serviceAlertsHideAfter = 5000;
	
	private boolean addedToFavorites = false;
	
	/* Runnables */
	private final Runnable fetchNewDataRunnable = new Runnable() {
		
		// Re-posts itself every minute. In real-time mode it only sends a server request, whose
		// success then reloads the list; otherwise it reloads from the database directly.
		@Override
		public void run() {
			if (realTime) {
				sendRealTimeRequest();
			} else {
				fetchDataAndUpdateUi(null);
			}
			
			// Self-scheduling keeps the chain alive until disableDataFetchTimer removes it.
			handler.postDelayed(fetchNewDataRunnable, DateUtils.MINUTE_IN_MILLIS);
		}
		
	};
	
	/**
	 * Folds the alert descriptions after the display time, unless the user has already collapsed
	 * them.
	 */
	private final Runnable collapseServiceAlertsRunnable = new Runnable() {

		@Override
		public void run() {
			if (serviceAlertsLayout != null && serviceAlertsExpanded) {
				expandCollapseServiceAlerts(false);
			}
		}
		
	};
	
	/**
	 * Slides the alert panel down from above its own height over 250 ms. The height is read when
	 * the post runs rather than when the panel is inflated.
	 */
	private final Runnable showServiceAlertsRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (serviceAlertsLayout != null) {
				int height = serviceAlertsLayout.getHeight();
				UiUtils.startTranslateAnimation(serviceAlertsLayout, 0, 0, -height, 0, 250);
			}
		}
		
	};
	
	/**
	 * Posted with a delay by the database fallback. Each fetch first removes it, so a server
	 * answer that arrives within the delay prevents the warning.
	 */
	private final Runnable showOfflineServiceAlertRunnable = new Runnable() {
		
		@Override
		public void run() {		
			List<ServiceAlertMessageListItem> newServiceAlerts = getOfflineServiceAlert();

			if (areServiceAlertsChanged(serviceAlerts, newServiceAlerts)) {
				serviceAlerts = newServiceAlerts;
				showServiceAlerts(newServiceAlerts);
			}
		}
		
	};
	
	/**
	 * Bounds in milliseconds for how long alerts stay expanded, whatever their text length.
	 */
	private static final int SERVICE_ALERTS_MIN_DISPLAY_TIME = 10000;
	private static final int SERVICE_ALERTS_MAX_DISPLAY_TIME = 30000;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		boolean hasNearbyStations = nearbyStationRadius > 0;
		inflater.inflate(hasNearbyStations 
				? R.menu.menu_departures_with_nearby
				: R.menu.menu_departures_normal, menu);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_favorite) {
			onAddToFavorites();
		} else if (itemId == R.id.action_show_nearby_stations) {
			onShowNearByClick();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	/**
	 * Reflects addedToFavorites in the icon and title. onAddToFavorites calls
	 * invalidateOptionsMenu so this runs again after each toggle.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItemFavorite = menu.findItem(R.id.action_favorite);
			
		menuItemFavorite.setIcon(addedToFavorites
				? R.drawable.ic_action_important_dark
				: R.drawable.ic_action_not_important_dark);
		menuItemFavorite.setTitle(getString(addedToFavorites 
				? R.string.remove_from_favorites
				: R.string.add_to_favorites));
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_departures);
		
		Bundle extras = getIntent().getExtras();
		
		stationName = extras.getString("evvaria.stationName");
		stationCity = extras.getString("evvaria.stationCity");
		
		String title = stationName != null ? stationName : getString(R.string.stations);
		setTitle(title);

		onlyRealTime = extras.getBoolean(INTENT_EXTRAS_KEY_ONLY_REAL_TIME, false);
		fromTimestamp = extras.getLong(INTENT_EXTRAS_KEY_FROM_TIMESTAMP, 0);
		nearbyStationRadius = extras.getInt(INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS, 0);
				
		// A missing extra counts as 0, so a first screen gets depth 1.
		startNumber = extras.getInt(INTENT_EXTRAS_KEY_START_NUMBER, 0);
		// one level deeper than the calling screen
		startNumber++;
		// Fixed for the screen's lifetime. It controls both onItemClick and the transparent
		// selector in loadItems.
		browsingLimitReached = startNumber >= MAX_BROWSING_DEPTH;
		
		navigationView = (AbsListView) findViewById(R.id.navigation_list);
		navigationView.setOnItemClickListener(this);
		navigationView.setOnScrollListener(this);

		// Adds two footers: an empty selectable one and a disabled notice that cannot be selected.
		// A tap on the empty footer yields a null item, which onItemClick ignores.
		if (Configuration.isDeparturesShowIncompleteScheduleNotice()) {
    		//see if station has complete schedule
    			boolean hasCompleteSchedule = extras.getBoolean(INTENT_EXTRAS_KEY_STATION_HAS_COMPLETE_SCHEDULE, true);
    			if (!hasCompleteSchedule) {
    				TextView messageView = new TextView(this);
    				messageView.setText(getString(R.string.only_lines_of_zvv));
    				messageView.setTextAppearance(this, R.style.list_item_title_disabled);
    				messageView.setGravity(Gravity.CENTER);
    				messageView.setPadding(0, 15, 0, 15);
    				messageView.setEnabled(false);
    				
    				TextView emptyTextView = new TextView(this);
    				emptyTextView.setLines(0);
    				
    				ListView listView = (ListView) navigationView;
    				listView.addFooterView(emptyTextView, null, true);
    				listView.addFooterView(messageView, null, false);
    			}
		}
    		
  		// Read once here so the delayed recent-station runnable does not need to look the schedule
  		// up again.
  		Schedule schedule = getSchedule();
	    final Network recentNetwork = schedule != null ? schedule.getNetwork() : null;

		if (Configuration.isRecentEnabled()) {
			// Records the station in the recent list 300 ms after creation, on the main thread,
			// rather than during onCreate itself.
			handler.postDelayed(new Runnable() {
	
				@Override
				public void run() {
					String networkId = recentNetwork != null ? recentNetwork.getId() : null;
					String networkName = recentNetwork != null ? recentNetwork.getName() : null;
					// A station counts as real-time-only when the caller asked for real-time data
					// and the local database has no id for it, which getStationId reports as -1.
					boolean stationRealTime = onlyRealTime && (App.getInstance().getScheduleDatabaseService().getStationId(schedule, stationReferenceId) == -1);
					
					RecentStationsManager recentStationsManager = RecentStationsManager.getInstance();
					recentStationsManager.add(stationName, stationCity, networkId, networkName, stationRealTime, stationReferenceId, true);
				}
			}, 300);
		}
		
		// Read once. Later changes go through onAddToFavorites, which flips the field itself.
		addedToFavorites = isAddedToFavorites();
		
		FlurryAgent.logEvent("Departures shown");	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A failure is only logged, so the list still loads with whatever time settings were
		// loaded before.
		try {
			// load timezone and time format
			TimeUtils.loadTimeFormat(App.getInstance());
			TimeUtils.loadTimeZoneOffset();
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "Error loading timezone and time format", e);
		}
				
		// Turning real-time downloads off also cancels any real-time-only request from the extras.
		realTimeEnabled = sharedPreferences.getBoolean("download_real_time_data", true);
		// override real time display flag
		if (!realTimeEnabled) {
			onlyRealTime = false;
		}			
		
		fetchDataAndUpdateUi(null);
		sendRealTimeRequest();
		enableDataFetchTimer();
	}
	
	@Override
	protected void onPause() {	
		super.onPause();
		
		disableDataFetchTimer();
	}
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
		if (browsingLimitReached) {
			// reached limit
			return;
		}
		
		DepartureListItem item = (DepartureListItem) parent.getItemAtPosition(position);
		if (item == null) {
			// the selectable empty footer below the incomplete-schedule notice
			return;
		}
		
		String stationName = item.getTitle();
		int traversalId = item.getTraversalId();
		int traversalStartTime = item.getTraversalStartTime();
		int departureTime = item.getDepartureTime();
		String lineName = item.getLineName();
		int lineBgColor = item.getLineNumberBackground();
		int lineFgColor = item.getLineNumberForeground();
		Schedule schedule = getSchedule();
		Network network = schedule.getNetwork();		
		// Joins the network's real-time server URL with the departure's trip link for the next
		// screen.
		URL realTimeTripUrl = UrlUtils.constructUrl(network.getRealTimeServerUrl(), item.getRealTimeTripHref());
		
		// A traversal id of 0 marks a departure without a database trip, so the next screen is
		// told the line is real-time.
		boolean lineRealTime = traversalId == 0;
		
		Intent intent = new Intent(this, PearlChainActivity.class);
		intent.putExtra("evvaria.schedules", getSchedules().toScheduleDbNames());
		intent.putExtra("evvaria.stationId", stationId);
		intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
		
		intent.putExtra("evvaria.stationName", stationName);
		intent.putExtra("evvaria.traversalId", traversalId);
		intent.putExtra("evvaria.currentStationDepartureTime", departureTime);
		intent.putExtra("evvaria.realTimeTripUrl", realTimeTripUrl);
		intent.putExtra("evvaria.startTime", traversalStartTime);
		intent.putExtra("evvaria.lineName", lineName);
		
		intent.putExtra("evvaria.lineBgColor", lineBgColor);
		intent.putExtra("evvaria.lineFgColor", lineFgColor);
		
		intent.putExtra("evvaria.lineRealTime", lineRealTime);

		//additional
		intent.putExtra(INTENT_EXTRAS_KEY_START_NUMBER, startNumber);
		
		startActivity(intent);
		
		FlurryAgent.logEvent("Departure clicked");
	}
	
	/**
	 * Each tap widens the window one step until both flags are set, then reloads from the database
	 * and the server. The minute refresh stays off after this until the next onResume.
	 */
	public void onExtendedSearchClick(View v) {

		disableDataFetchTimer();
		
		//widen the search range one step
		if (!extendedSearch2) {
			if (extendedSearch) {
				extendedSearch2 = true;
				extendedSearch = true;
			} else {
				extendedSearch = true;
			}
		}
		
		fetchDataAndUpdateUi(null);
		sendRealTimeRequest();
	}
	
	/**
	 * Flips the flag at once so the menu updates before the favorites store is written. The
	 * dispatched callable reads the field when it runs to decide between add and delete.
	 */
	public void onAddToFavorites() {
		addedToFavorites = !addedToFavorites;

		App.getInstance().getDispatcher().execute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Schedule schedule = getSchedule();
				Network network = schedule != null ? schedule.getNetwork() : null;
				String networkId = network != null ? network.getId() : null;
				String networkName = network != null ? network.getName() : null;
				FavoriteStationsManager favoriteStationsManager = FavoriteStationsManager.getInstance();

				if (addedToFavorites) {
					// A favorite is marked real-time when the local database has no id for the
					// station.
					boolean stationRealTime = App.getInstance().getScheduleDatabaseService().getStationId(schedule, stationReferenceId) == -1; 
					favoriteStationsManager.add(stationName, stationCity, networkId, networkName, stationRealTime, stationReferenceId, true);
					FlurryAgent.logEvent("Station favorited");
				} else {
					favoriteStationsManager.delete(stationName, stationCity, networkId);
					FlurryAgent.logEvent("Station unfavorited");	
				}
				
				return null;
			}
			
		});

	    invalidateOptionsMenu();
	    
	    FlurryAgent.logEvent("Added station to favorites");
	}
	
	/**
	 * Each tap toggles the filter. A second tap on any line number clears it, because applyFilter
	 * then takes its restore branch.
	 */
	public void onLineNumberClicked(View v) {
		filterMode = !filterMode;
		
		if (filterMode) {
			// The message stub can be inflated only once, so later taps just show the already
			// inflated view again.
			if (filterMessage == null) {
				ViewStub stub = (ViewStub) findViewById(R.id.simple_message_stub);
				this.filterMessage = (TextView) stub.inflate();
				filterMessage.setText(R.string.filter_message);
				filterMessage.setTextAppearance(this, R.style.list_item_footer_title);
				// adjust layout height
				ViewGroup parent = (ViewGroup) filterMessage.getParent();
				// The stub's parent is switched to wrap its content so that the inflated message
				// gets room.
				ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				parent.setLayoutParams(layoutParams);
			} else {
				filterMessage.setVisibility(View.VISIBLE);
			}
		} else {
			// clear filter
			filterMessage.setVisibility(View.GONE);
		}
		
		// The tapped text is the line name used to match departures.
		this.filterLineName = ((TextView) v).getText().toString();
		
		// remember line end station name for extra filtering
		ViewGroup parent = (ViewGroup) v.getParent();
		// The title in the same row holds the end station, so departures of the same line in the
		// other direction are left out.
		TextView titleView = (TextView) parent.findViewById(R.id.departure_item_title);
		
		if (titleView != null) {
			filterLineEndStation = titleView.getText().toString();
		}
		
		applyFilter();
		
		FlurryAgent.logEvent("Filtered departures by line");
	}
	
	/**
	 * Matches the line name ignoring case and the end station exactly, unless no end station was
	 * found. Example: line "s5" matches an item with line "S5" only if its title equals the
	 * remembered end station. It runs at the end of every updateUi, so refreshes keep the filter
	 * applied.
	 */
	private void applyFilter() {
		if (filterMode && filterLineName != null) {
			// remember last position
			lastSavedScrollPosition = navigationView.getFirstVisiblePosition();

			// apply filter
			int itemsLength = items.length;
			List<DepartureListItem> searchedItemsList = new ArrayList<DepartureListItem>(itemsLength);
			
			for (int i = 0; i < itemsLength; i++) {
				DepartureListItem item = items[i];
				
				//also filter by end station
				if (filterLineName.equalsIgnoreCase(item.getLineName()) 
						&& (filterLineEndStation == null || filterLineEndStation.equals(item.getTitle()))) {
					searchedItemsList.add(items[i]);
				}
			}
			
			DepartureListItem[] searchedItems = searchedItemsList.toArray(new DepartureListItem[0]);
			loadItems(searchedItems);
		} else if (filterLineName != null) {
			// clear filter restore prev state
			loadItems(items);
			navigationView.setSelection(lastSavedScrollPosition);
			
			filterLineName = null;
			filterLineEndStation = null;
		}
	}
	
	/**
	 * Hands the current station, reference time, radius and depth to the nearby-stations screen.
	 */
	public void onShowNearByClick() {
		Intent intent = new Intent(this, NearbyStationsActivity.class);
		intent.putExtra("evvaria.schedules", getSchedules().toScheduleDbNames());
		intent.putExtra("evvaria.stationId", stationId);
		intent.putExtra("evvaria.stationName", stationName);
		intent.putExtra("evvaria.stationCity", stationCity);
		intent.putExtra("evvaria.nearbyFromTimestamp", fromTimestamp);
		intent.putExtra("evvaria.nearbyStationRadius", nearbyStationRadius);
		intent.putExtra("evvaria.departuresStartNumber", startNumber);
		
		startActivity(intent);
		
		FlurryAgent.logEvent("Stations nearby clicked on departures screen");
	}
	
	/**
	 * A null argument means a database-only load. Server departures win when present, and the
	 * database is used otherwise. The result always ends as a non-null array before updateUi.
	 */
	public void fetchDataAndUpdateUi(DeparturesFromServer departuresAndAgenciesFromServer) {		
		// Cleared first so the database check below sees only this call's data.
		items = null;

		//get time offsets
		DeparturesService departuresService = App.getInstance().getDeparturesService();
		
		long timestamp = departuresService.getReferenceTimestamp(fromTimestamp);
		// The last argument tells the service whether this is a "from now" view.
		int[] startAndEndOffsets = departuresService.getDepartureTimeOffsets(timestamp, extendedSearch, extendedSearch2, fromTimestamp <= 0);
		int startOffset = startAndEndOffsets[0];
		endOffset = startAndEndOffsets[1];

		Schedule schedule = getSchedule();
		realTime = false;

		// Cancels a pending offline warning from an earlier fetch; a database fallback below may
		// post it again.
		handler.removeCallbacks(showOfflineServiceAlertRunnable);
		
		if (departuresAndAgenciesFromServer != null) {
			// load real time
			DepartureListItem[] itemsFromServer = departuresAndAgenciesFromServer.getDepartures();
			
			// A non-null but empty server array still sets realTime, and the database is then
			// consulted.
			if (itemsFromServer != null) {
				realTime = true;
				items = itemsFromServer;
				
			}
			
			List<ServiceAlertMessageListItem> newServiceAlerts = departuresAndAgenciesFromServer.getServiceAlerts();
			// A null alert list after a non-null one also counts as a change, and
			// showServiceAlerts then hides the panel.
			if (areServiceAlertsChanged(serviceAlerts, newServiceAlerts)) {
				this.serviceAlerts = newServiceAlerts;
				
				showServiceAlerts(serviceAlerts);
			}
		}
		
		// No departures and no schedule leaves items null, which becomes an empty array below.
		if ((items == null || items.length == 0) && schedule != null) {
			// load cached
			DepartureListItem[] itemsFromDb = departuresService.getDepartureListItemsFromDatabase(schedule, stationId, fromTimestamp, startOffset, endOffset);
			
			items = itemsFromDb;
			
			String realTimeServerUrl = getSchedule().getNetwork().getRealTimeServerUrl();
			// The warning only applies to networks with a real-time server. With real-time on it
			// waits 2 seconds so a prompt server answer, which calls this method again, can cancel
			// it.
			if (!TextUtils.isEmpty(realTimeServerUrl)) {
				// show warning about offline time table
				//if realtime is enabled wait 2 sec for real time data to show
				//if not show service alert immediately 
				handler.postDelayed(showOfflineServiceAlertRunnable, realTimeEnabled ? 2000 : 0);
			}
		}
		
		// Hook for subclasses. It receives the same reference timestamp as the offsets.
		items = filterDepartures(timestamp, items, realTime);
		if (items == null) {
			items = new DepartureListItem[0];
		}
		
		updateUi();
	}
	
	/**
	 * Builds a single-item alert list from string resources, with no third value.
	 */
	private List<ServiceAlertMessageListItem> getOfflineServiceAlert() {
		//create list
		List<ServiceAlertMessageListItem> alerts = new ArrayList<ServiceAlertMessageListItem>();
		ServiceAlertMessageListItem alert = new ServiceAlertMessageListItem(getString(R.string.offile_timetable_warning_title), getString(R.string.offile_timetable_warning_message), null);
		alerts.add(alert);
		
		return alerts;
	}
	
	/**
	 * Either fills the list and scrolls it, or swaps in the "no departures" panel. Both paths end
	 * by reapplying any line filter.
	 */
	private void updateUi() {		
		//save first list position
		int lastScrollPosition = navigationView.getFirstVisiblePosition();
		
		int itemsLength = items.length;
		
		if (itemsLength > 0) {
			//limit length if configured
			int maxDepartures = Configuration.getDeparturesMax();
			// A maximum of zero or less means no limit. With a maximum of 50 and 80 items, only
			// the first 50 are kept in items.
			if (maxDepartures > 0 && itemsLength > maxDepartures) {
				DepartureListItem[] tempItems = new DepartureListItem[maxDepartures];
				for (int i = 0; i < maxDepartures; i++) {
					tempItems[i] = items[i];
				}
				items = tempItems;
				itemsLength = maxDepartures;
			}
			
			loadItems(items);
			
			// The list may have been hidden by an earlier empty result, so the list comes back and
			// the empty panel goes away.
			if (navigationView.getVisibility() == View.GONE) {
				navigationView.setVisibility(View.VISIBLE);
				
				View view = findViewById(R.id.departures_extended_search);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			}
			
			// scroll to current station
			if (!userScrolledList) {
				int currentStationPosition = 0;
				int currMinutes = TimeUtils.getCurrentTimeInSecondsSinceMidnight()/60;

				for (int i = 0; i < itemsLength; i++) {
					DepartureListItem item = items[i];
					
					if (item != null) {
						int cumulativeDepartureTime = (item.getDepartureTime() + item.getRealTimeDifferenceInSeconds()) / 60;
						
						if (cumulativeDepartureTime >= currMinutes) {
							currentStationPosition = i;
							break;
						}
					}
				}
				
				// Position 0 is already the top, so no selection call is needed.
				if (currentStationPosition > 0) {
					navigationView.setSelection(currentStationPosition);
				}
			} else {
				// restore last viewed position
				navigationView.setSelection(lastScrollPosition);
			}
		} else {
			// The empty-result panel is inflated from its stub the first time. The freshly
			// inflated panel is visible on its own, so only an existing panel needs to be shown.
			View searchView = findViewById(R.id.departures_extended_search);
			if (searchView == null) {
				ViewStub stub = (ViewStub) findViewById(R.id.departures_extended_search_stub);
				stub.inflate();
			}

			navigationView.setVisibility(View.GONE);
			if (searchView != null) {
				searchView.setVisibility(View.VISIBLE);
			}
			
			TextView titleView = (TextView) findViewById(R.id.extendedSearchText);
			if (titleView != null) {
				String title;
				
				// Windows under 60 get the fixed 30-minute text; larger ones are shown as whole
				// hours, for example 150 gives 2.
				if (endOffset < 60) {
					title = getString(R.string.no_departures_in_the_next_30_minutes);
				} else {
					int searchedInNextXHours = endOffset / 60;
					title = getString(R.string.no_departures_in_the_next_x_hours);
					title = String.format(title, searchedInNextXHours);
				}
				
				titleView.setText(title);
			}
			
			View extendedSearchButton = findViewById(R.id.extendedSearchButton);
			if (extendedSearchButton != null) {

				// Once both search steps are used there is nothing wider to try, so the button is
				// hidden but keeps its space.
				if (extendedSearch && extendedSearch2) {
					//nothing else to search
					extendedSearchButton.setVisibility(View.INVISIBLE);
				} else if (extendedSearchButton.getVisibility() == View.INVISIBLE) {
					//restore button show
					extendedSearchButton.setVisibility(View.VISIBLE);
				}
			
				// When extended search is switched off in the configuration, the button is removed
				// and the title is centred in its place.
				if (!Configuration.isDeparturesExtendedSearch()) {
					extendedSearchButton.setVisibility(View.GONE);
					if (titleView != null) {
						//center title
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						titleView.setLayoutParams(params);
					}
				}
			}

		}
		
		applyFilter();
	}
	
	/**
	 * Returns true when exactly one list is null and false when both are. Otherwise it compares
	 * sizes and then the items pairwise in order, so [A, B] against [B, A] counts as changed.
	 */
	private boolean areServiceAlertsChanged(List<ServiceAlertMessageListItem> oldServiceAlerts, List<ServiceAlertMessageListItem> newServiceAlerts) {
		boolean changed = true;
		
		if ((oldServiceAlerts == null && newServiceAlerts != null) || (oldServiceAlerts != null && newServiceAlerts == null)) {
			changed = true;
		} else if (oldServiceAlerts == null) {
			changed = false;
		} else {
			if (newServiceAlerts == null) {
				changed = false;
			} else {
				int length = oldServiceAlerts.size();
				
				if (length != newServiceAlerts.size()) {
					changed = true;
				} else {
					changed = false;
					for (int i = 0; i < length; i++) {
						ServiceAlertMessageListItem oldServiceAlert = oldServiceAlerts.get(i);
						ServiceAlertMessageListItem newServiceAlert = newServiceAlerts.get(i);
						
						if (!oldServiceAlert.equals(newServiceAlert)) {
							changed = true;
							break;
						}
					}
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * Fetches real-time departures off the main thread, using the activity's current schedule,
	 * station, reference time and search steps. It wraps the result or the error for
	 * onPostExecute.
	 */
	private class BackgroundLoadingTask extends AsyncTask<String, Void, BackgroundLoadingResult> {

		@Override
		protected BackgroundLoadingResult doInBackground(String... urls) {

			DeparturesFromServer result;
			try {
				DeparturesService departuresService = App.getInstance().getDeparturesService();
				result = departuresService.getRealTimeDepartures(getSchedule(), stationReferenceId, fromTimestamp, extendedSearch, extendedSearch2);
			} catch (RuntimeException e) {
				return new BackgroundLoadingResult(e);
			} catch (IOException e) {
				return new BackgroundLoadingResult(e);
			}
			
			// A null response becomes an error result, so onPostExecute has a single failure test.
			return result == null ? new BackgroundLoadingResult(new Exception("Error getting response")) : new BackgroundLoadingResult(result);
		}
		
		@Override
		protected void onPostExecute(BackgroundLoadingResult result) {
			// hide progress bar
			View view = findViewById(R.id.progress_bar);
			if (view != null && view.getVisibility() != View.GONE) {
				view.setVisibility(View.GONE);
			}
			
			if (result == null || result.getException() != null || result.getResponse() == null) {
				//keep showing departures from DB
				Log.e(LOG_TAG, "Error getting realtime data from server");
			} else {
				DeparturesFromServer departuresFromServer = (DeparturesFromServer) result.getResponse();
				fetchDataAndUpdateUi(departuresFromServer);
			}
		}

	}
	
	/**
	 * Returns the array unchanged; subclasses can override it to drop departures.
	 */
	protected DepartureListItem[] filterDepartures(long timestamp, DepartureListItem[] items, boolean realTime) {
		return items;
	}
	
	/**
	 * Builds a new adapter on every call, choosing the shorter row layout for 24-hour time. At the
	 * depth limit rows are marked not selectable and the press highlight is made transparent.
	 */
	private void loadItems(DepartureListItem[] items) {
		boolean notSelectable = browsingLimitReached;
		int layoutId = TimeUtils.is24hourFormat() ? R.layout.list_item_departure : R.layout.list_item_departure_long;
		listAdapter = new DepartureListItemAdapter(this, layoutId, items, timeModeRelative, notSelectable, realTime);
		navigationView.setAdapter(listAdapter);
		if (notSelectable) {
			ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
			navigationView.setSelector(colorDrawable);
		}
	}
	
	/**
	 * Starts the minute refresh so that it fires at the next minute boundary. Example: 42 seconds
	 * past the minute gives a first delay of 18 s, and every later run is one minute apart.
	 */
	private void enableDataFetchTimer() {
		// do not start the timer for non current departures
		if (fromTimestamp > 0) {
			return;
		}
		
		// Removed first so that repeated onResume calls cannot start a second chain.
		handler.removeCallbacks(fetchNewDataRunnable);
		
		int firstInterval = TimeUtils.getSecondsTillNextMinute();
		// A zero remainder becomes one second, so the first run still waits.
		if (firstInterval == 0) {
			firstInterval = 1;
		}
		handler.postDelayed(fetchNewDataRunnable, firstInterval * 1000);
	}
	
	private void disableDataFetchTimer() {
		handler.removeCallbacks(fetchNewDataRunnable);
	}
	
	/**
	 * Only asks the server when the user allows real-time downloads and the network has a
	 * real-time URL.
	 */
	private void sendRealTimeRequest() {
		if (realTimeEnabled) {
			Schedule schedule = getSchedule();
			String realTimeServerUrl = schedule.getNetwork().getRealTimeServerUrl();
			
			if (!TextUtils.isEmpty(realTimeServerUrl)) {
				new BackgroundLoadingTask().execute(realTimeServerUrl);
			}
		}
	}
	
	/**
	 * An empty or null list hides the panel. Otherwise it rebuilds one row per alert, expands the
	 * rows, schedules the auto-collapse and slides the panel in.
	 */
	private void showServiceAlerts(List<ServiceAlertMessageListItem> items) {
		if (items == null || items.isEmpty()) {
			if (serviceAlertsLayout != null) {
				serviceAlertsLayout.setVisibility(View.GONE);
			}
			return;
		}
		
		int messagesLength = 0;
		ViewStub stub = (ViewStub) findViewById(R.id.service_alerts_stub);
		
		if (serviceAlertsLayout == null) {
			serviceAlertsLayout = (ViewGroup) stub.inflate();
		} else {
			serviceAlertsLayout.setVisibility(View.VISIBLE);
		}
		
		// The panel is reused across calls, so old rows must be removed before the new ones are
		// added.
		serviceAlertsLayout.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		
		for (ServiceAlertMessageListItem item : items) {
			ViewGroup pmLayout = (ViewGroup) inflater.inflate(R.layout.service_alert_layout, serviceAlertsLayout, false);
			TextView pmTitle = (TextView) pmLayout.findViewById(R.id.service_alert_title);
			String headerText = item.getHeaderText();
			pmTitle.setText(headerText);
			messagesLength += headerText.length();
			TextView pmDescription = (TextView) pmLayout.findViewById(R.id.service_alert_description);
			String descriptionText = item.getDescriptionText();
			if (!TextUtils.isEmpty(descriptionText)) {
				pmDescription.setText(descriptionText);
				// The tag marks the descriptions as the views that expandCollapseServiceAlerts
				// folds; the titles have no tag and stay visible.
				pmDescription.setTag("description");
				messagesLength += descriptionText.length();
			} else {
				pmDescription.setText("");
				pmDescription.setVisibility(View.GONE);
			}
			
			serviceAlertsLayout.addView(pmLayout);
		}
		
		serviceAlertsLayout.setVisibility(View.VISIBLE);
		serviceAlertsExpanded = true;
		
		// Allows one second per 20 characters of title and description text, within 10 to 30 s.
		// Example: 300 characters give 15000 ms, while 100 characters give 5000 ms, which is
		// raised to 10000.
		int hideAfter = (int) (messagesLength/20f * DateUtils.SECOND_IN_MILLIS);
		if (hideAfter < SERVICE_ALERTS_MIN_DISPLAY_TIME) {
			hideAfter = SERVICE_ALERTS_MIN_DISPLAY_TIME;
		} else if (hideAfter > SERVICE_ALERTS_MAX_DISPLAY_TIME) {
			hideAfter = SERVICE_ALERTS_MAX_DISPLAY_TIME;
		}
		serviceAlertsHideAfter = hideAfter;
		
		autoCollapseServiceAlerts();
		
		// also animate layout
		handler.removeCallbacks(showServiceAlertsRunnable);
		handler.post(showServiceAlertsRunnable);
	}
	
	/**
	 * Shows or hides only the tagged views inside each alert row. Callers check that the panel
	 * exists before calling.
	 */
	private void expandCollapseServiceAlerts(boolean expand) {
		int childCount = serviceAlertsLayout.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = serviceAlertsLayout.getChildAt(i);

			if (child instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) child;
				int innerChildCount = viewGroup.getChildCount();

				for (int j = 0; j < innerChildCount; j++) {
					View innerChild = viewGroup.getChildAt(j);

					if (innerChild.getTag() != null) {
						if (expand) {
							innerChild.setVisibility(View.VISIBLE);
							UiUtils.startScaleAnimation(innerChild, 1, 1, 0, 1, 50, 0, 200);
						} else {
							UiUtils.startScaleAnimation(innerChild, 1, 1, 1, 0, 50, 0, 200);
							innerChild.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		serviceAlertsLayout.invalidate();
		serviceAlertsExpanded = expand;
	}
	
	private void autoCollapseServiceAlerts() {
		// Removed first so that only one pending collapse exists.
		handler.removeCallbacks(collapseServiceAlertsRunnable);
		handler.postDelayed(collapseServiceAlertsRunnable, serviceAlertsHideAfter);
	}
	
	/**
	 * A tap flips the panel state. Expanding again restarts the collapse timer with the last
	 * display time.
	 */
	public void onServiceAlertsClick(View v) {
		if (serviceAlertsLayout != null) {
			// reverse state
			expandCollapseServiceAlerts(!serviceAlertsExpanded);
			
			if (serviceAlertsExpanded) {
				//show again and schedule collapse again
				autoCollapseServiceAlerts();
			}
		}
	}
	
	/**
	 * Looks the station up by name, city, reference id and network id; the network id is null when
	 * no schedule is loaded.
	 */
	private boolean isAddedToFavorites() {
		FavoriteStationsManager favoriteStationsManager = FavoriteStationsManager.getInstance();
		Schedule schedule = getSchedule();
		Network network = schedule != null ? schedule.getNetwork() : null;
		String networkId = network != null ? network.getId() : null;
		boolean addedToFavorites = favoriteStationsManager.isStationInList(stationName, stationCity, stationReferenceId, networkId);

		return addedToFavorites;
	}
	
	@Override
	protected void logTimeModeChangedEvent() {
		super.logTimeModeChangedEvent();

		FlurryAgent.logEvent("Toggle absolute/relative time on departures screen");
	}
	
	/**
	 * Creates departure intent using the first active schedule that contains the station
	 */
	public static Intent getDeparturesActivityIntent(Activity context, String stationReferenceId) {
		// Stays null when no active schedule knows the station, so callers must check the result.
		Intent intent = null;
		
		//get active schedules
		List<Schedule> schedules = App.getInstance().getScheduleManager().getActiveSchedules(new Date().getTime());
		Schedule schedule;
		int stationId;
		String stationName;
		String stationCity;
		
		for (Iterator<Schedule> iterator = schedules.iterator(); iterator.hasNext();) {
			schedule = iterator.next();
			BasicScheduleDatabaseService scheduleDatabaseService = App.getInstance().getScheduleDatabaseService();
			stationId = scheduleDatabaseService.getStationId(schedule, stationReferenceId);
			
			//check if current schedule has station
			if (stationId >= 0) {
				stationName = scheduleDatabaseService.getStationName(schedule, stationId);
				stationCity = scheduleDatabaseService.getStationCity(schedule, stationReferenceId);
				
				intent = new Intent(context, DeparturesActivity.class);
				// Only the matching schedule is passed on. No start number or timestamp is set, so
				// the new screen shows current departures at depth 1.
				intent.putExtra("evvaria.schedules",  Lists.newArrayList(schedule.getUrl()));
				intent.putExtra("evvaria.stationId", stationId);
				intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
				intent.putExtra("evvaria.stationName", stationName);
				intent.putExtra("evvaria.stationCity", stationCity);
				intent.putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_NEARBY_STATION_RADIUS, 0);
				intent.putExtra(DeparturesActivity.INTENT_EXTRAS_KEY_STATION_HAS_COMPLETE_SCHEDULE, true);
				break;
			}
		}
		
		return intent;
	}
}
