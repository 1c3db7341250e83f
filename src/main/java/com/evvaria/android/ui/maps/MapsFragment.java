package com.evvaria.android.ui.maps;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.base.LoggingListFragment;
import com.evvaria.android.ui.list.IListAdapter;
import com.evvaria.android.ui.list.ListItemWithSubtitle;
import com.evvaria.android.ui.list.ListItemWithSubtitleAdapter;
import com.evvaria.android.ui.list.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapsFragment extends LoggingListFragment {

	/** The tag used for logging. */
	private static final String LOG_TAG = "MapsFragment"; 
	
	/**
	 * Maps each list item id to its full map URL. It is rebuilt on every load, so the ids only
	 * match items of the current adapter.
	 */
	private HashMap<Integer, String> idMapMapper;
	

	public MapsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setEmptyText(getString(R.string.no_maps_available));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reloads on every start so the list shows the maps of the schedule active at that moment.
		loadAndShowItems();
	}

	@Override
	public String getLogTag() {
		return LOG_TAG;
	}

	/**
	 * Load the items and show them in the list.
	 */
	private void loadAndShowItems() {
		Map<String, List<ListItemWithSubtitle>> itemsMap = loadItems();
		showItems(itemsMap);
	}
	

	/**
	 * Loads the maps of the active schedule of every installed network.
	 *  
	 * @return a map with list-items.
	 */
	private Map<String, List<ListItemWithSubtitle>> loadItems() {		
		
		idMapMapper = new HashMap<Integer, String>();
		
		
		Map<String, List<ListItemWithSubtitle>> itemsMap = new HashMap<String, List<ListItemWithSubtitle>>();
		// Running id across all networks, so item ids are unique within the whole list and not per
		// network. It is also the key into idMapMapper.
		int i = 0;
		//get all installed networks
		List<Network> installedNetworks = null;
		NetworksManifest networksManifest = App.getInstance().getNetworksManager().getInstalledNetworksManifest();
		if (networksManifest != null) {
			installedNetworks = networksManifest.getNetworks();
		}

		//for each network
		if (installedNetworks != null) {	
				String locale = getString(R.string.locale);
				for (Network network : installedNetworks) {			
					String mapsBundleUrl = null;		

					//find the active schedule
					long now = System.currentTimeMillis();
					// The schedule is chosen for the current time. A network with no active
					// schedule, or with no maps bundle URL, gets no section.
					Schedule activeSchedule = App.getInstance().getScheduleManager().getActiveSchedule(network.getId(), now);
					if (activeSchedule != null) {
						mapsBundleUrl = activeSchedule.getMapsBundleUrl();		
					}

					if (mapsBundleUrl != null) {						
						List<ListItemWithSubtitle> networkMapItems = new ArrayList<ListItemWithSubtitle>();
						//get names (within locale) and URL
						List<com.evvaria.android.network.model.Map> networkMaps = activeSchedule.getMaps(); 
						if (networkMaps != null) {
							for (com.evvaria.android.network.model.Map networkMap : networkMaps) {							
								String name = networkMap.getName(locale);
								String description = networkMap.getDescription(locale);
								ListItemWithSubtitle mapItem = new ListItemWithSubtitle(i, name, description);
								//generate url
								String mapSubUrl = networkMap.getUrl();
								// Plain concatenation adds no separator: "maps/" plus "line1.pdf"
								// gives "maps/line1.pdf", so one part must carry the slash.
								String mapUrl = mapsBundleUrl + mapSubUrl;			
								idMapMapper.put(Integer.valueOf(i), mapUrl);
								networkMapItems.add(mapItem);
								i++;
							}
						}
						String networkName = network.getName();
						// Networks with equal names overwrite each other's section, but the
						// replaced items' ids remain in idMapMapper.
						itemsMap.put(networkName, networkMapItems);
					}

				}      
		}
		return itemsMap;
	}

	/**
	 * Creates the list-adapter and set it to the list view.
	 * @param itemsMap 
	 */
	private void showItems(Map<String, List<ListItemWithSubtitle>> itemsMap) {
		ListAdapter navigationAdapter = createListAdapterWithSections(itemsMap);
		setListAdapter(navigationAdapter);
	}


	/**
	 * Creates a ListAdapter from the given itemsMap.
	 * @param itemsMap 
	 * 
	 * @return the created ListAdapter.
	 */
	private ListAdapter createListAdapterWithSections(Map<String, List<ListItemWithSubtitle>> itemsMap) {
		//an ArrayList to fill with all the items (sections & items)
		List<Object> navItems = new ArrayList<Object>();

		Set<String> networkNamesSet = itemsMap.keySet();
		
		// HashMap key order is unspecified, so the names are sorted to keep section order stable.
		Object[] networkNames = networkNamesSet.toArray();
		
		//sort by network names
		Arrays.sort(networkNames);
		
		for (Object networkName : networkNames) {
			List<ListItemWithSubtitle> networkMaps = itemsMap.get(networkName);
			//just display when there are maps available to show
			if (networkMaps != null && networkMaps.size() > 0) {
				// Each header is the name itself, followed by its items, all in one flat array for
				// SeparatedListAdapter.
				navItems.add(networkName);
				navItems.addAll(networkMaps);				
			}
		}


		//converting to array for further use
		Object[] items = new Object[navItems.size()];
		IListAdapter listAdapter = new ListItemWithSubtitleAdapter(getActivity(), R.layout.list_item_with_subtitle);
		ListAdapter adapter = new SeparatedListAdapter(getActivity(), R.layout.list_item_with_subtitle, navItems.toArray(items), listAdapter);
		return adapter;
	}

	@Override 
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListAdapter adapter = l.getAdapter();
		Object obj = adapter.getItem(position);
		// Only item rows may reach this cast. A header row holds the network name, which is not a
		// ListItemWithSubtitle.
		ListItemWithSubtitle item = (ListItemWithSubtitle)obj;
		
		int itemId = item.getId();
		String mapUrl = idMapMapper.get(Integer.valueOf(itemId));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		//open PDF with third party app through the app's content provider
		String packageName = getActivity().getApplicationContext().getPackageName();
		String newUrl = "content://" + packageName + "/" + mapUrl;
		Log.i(LOG_TAG, "Starting " + newUrl);
		intent.setDataAndType(Uri.parse(newUrl), "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			// Shown when no installed app can handle PDFs, instead of letting startActivity throw.
			Toast.makeText(getActivity().getApplicationContext(), getString(R.string.no_app_available_to_open_pdf), Toast.LENGTH_SHORT).show();
		}
		
		// Write a log entry
		FlurryAgent.logEvent("Map clicked");		
	}

	/** Creates a new instance of the MapsFragment. */
	public static Fragment newInstance() {
		MapsFragment fragment = new MapsFragment();
		return fragment;
	}

	

}
