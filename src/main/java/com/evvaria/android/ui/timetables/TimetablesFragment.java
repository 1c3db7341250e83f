/*
 * Lists the installed networks as rows and marks each one expired when no schedule active at the
 * current time belongs to it. On every start it rebuilds the rows from the installed-networks
 * manifest and the active schedules, then installs a new adapter. Tapping an expired row only
 * shows a toast. Tapping any other row looks up the network's active schedule again: if there is
 * still one, it goes to the hosting activity through the listener interface, otherwise the list is
 * rebuilt.
 */
package com.evvaria.android.ui.timetables;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.base.LoggingListFragment;

import java.util.List;

public class TimetablesFragment extends LoggingListFragment {
	
	
	private static final String LOG_TAG = "TimetablesF";
	
	
    /**
     * Number of installed networks found by the last load; it is zero when there is no manifest,
     * and it sizes the item array.
     */
    private int installedNetworksLength;
    
    
    @Override
    public String getLogTag() {
    	return LOG_TAG;
    }
	
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// Shown by the list fragment whenever the adapter holds no rows, for example when no
    	// manifest is installed.
    	setEmptyText(getString(R.string.no_installed_timetables) + ".\n" + 
    			getString(R.string.please_switch_to_setup_and_install_timetable_first));
    }
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Reloading on every start lets the rows pick up networks installed or schedules that
		// lapsed while the fragment was stopped.
		loadAndShowItems();
	}
	
	
	private void loadAndShowItems() {
        showItems(loadItems());
	}
    

    /**
     * A network counts as not expired only if some schedule active at now has a network with the
     * same id. For example, with networks A and B installed and one active schedule for A, A is
     * not expired and B is expired. The nested loops run networks times schedules.
     */
    private NetworkListItem[] loadItems() {
        final long now = System.currentTimeMillis();
        final String locale = getString(R.string.locale);
        final NetworksManifest installedNetworksManifest = App.getInstance().getNetworksManager().
        		getInstalledNetworksManifest();
        final List<Network> installedNetworks;
        if (installedNetworksManifest != null) {
        	installedNetworks = installedNetworksManifest.getNetworks();
        } else {
        	installedNetworks = null;
        }
        // When the manifest is null the length becomes 0, so the array is empty and the loop never
        // reads the null list.
        installedNetworksLength = installedNetworks != null ? installedNetworks.size() : 0;
        final List<Schedule> activeSchedules = App.getInstance().getScheduleManager().getActiveSchedules(now);
        final int activeSchedulesLength = activeSchedules != null ? activeSchedules.size() : 0;
        
        final NetworkListItem items[] = new NetworkListItem[installedNetworksLength];
        for (int i=0; i < installedNetworksLength; i++) {
            final Network installedNetwork = installedNetworks.get(i);
            final String installedNetworkId = installedNetwork.getId();
            // check schedules, whether the active schedule is expired or not
            boolean isExpired = true;
            for (int j=0; j < activeSchedulesLength; j++) {
            	final Schedule activeSchedule = activeSchedules.get(j);
                final Network activeScheduleNetwork = activeSchedule.getNetwork();
                if (activeScheduleNetwork != null && installedNetworkId.equals(activeScheduleNetwork.getId())) {
                	isExpired = false;
                	break;
                }
            }
            final boolean isUpdatePossible = installedNetwork.isUpdatePossible();
        	items[i] = new NetworkListItem(installedNetwork, true, isExpired, isUpdatePossible, locale);
        }
        
        return items;
    }
    
    
    private void showItems(final NetworkListItem items[]) {
        final TimetablesListAdapter listAdapter = new TimetablesListAdapter(getActivity(), items, R.layout.list_item_network);
        setListAdapter(listAdapter);
    }
    
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// The adapter was built from NetworkListItem objects in showItems, so this cast matches
    	// the adapter's contents.
    	final NetworkListItem networkListItem = (NetworkListItem) l.getAdapter().getItem(position);
    	if (networkListItem.isExpired()) {
    		// if schedule is expired -> inform the user
			Toast.makeText(getActivity(), getText(R.string.please_update_your_timetables), 
					Toast.LENGTH_LONG).show();
    	} else {
    		// if schedule is not expired -> show the station groups
	    	final Network network = networkListItem.getNetwork();
	    	final String networkId = network.getId();
			FlurryAgent.logEvent("Network " + network.getName() + " clicked");
	    	final long now = System.currentTimeMillis();
	    	// The lookup uses the current time, not the load time, because the schedule may have
	    	// expired since the rows were built.
	    	Schedule schedule = App.getInstance().getScheduleManager().getActiveSchedule(networkId, now);
	    	if (schedule != null) {
		    	final Activity activity = getActivity();
		    	// If the activity does not implement the listener, the click is silently ignored.
		    	if (activity instanceof TimetablesFragmentItemClickedListener) {
		    		final TimetablesFragmentItemClickedListener timetablesFragmentItemClickedListener = 
		    				(TimetablesFragmentItemClickedListener) activity;
		    		timetablesFragmentItemClickedListener.showStationGroups(schedule);
		    	}
	    	} else {
	    		// if the active schedule was outdated -> update the UI
	    		loadAndShowItems();
	    	}
    	}
    }
    
    
    public static Fragment newInstance() {
    	final Fragment fragment = new TimetablesFragment();
        return fragment;
    }
    
    
	
	/**
	 * It is expected that the activity, which uses this fragment, implement this listener in 
	 * order to listen on network item clicked events.
	 */
	public interface TimetablesFragmentItemClickedListener {
		
		/**
		 * Is called, when the user clicks a network item in the list.
		 * @param schedule
		 */
		void showStationGroups(Schedule schedule);
	}

}
