/*
 * Picks the schedules of installed networks that apply at a given time. The time-only
 * getActiveSchedules reads the installed networks manifest from App's NetworksManager and runs
 * each network's schedules through the list overload, which keeps active ones and collapses
 * duplicate ids to the highest version. Results from different networks are concatenated without
 * merging ids across networks. getActiveSchedule and the database-name helpers build on that
 * result, while getSchedule searches every installed schedule by URL regardless of time.
 */
package com.evvaria.android.network.schedule;

import android.util.Log;

import com.evvaria.android.App;
import com.evvaria.android.network.NetworksManager;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.network.model.NetworksManifest;
import com.evvaria.android.network.model.Schedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleManager {

	private static final String LOG_TAG = "ScheduleManager";

	/**
	 * Returns null when there is no manifest or it has no network list, and an empty list when no
	 * schedule is active.
	 */
	public List<Schedule> getActiveSchedules(long time) {
		NetworksManager networksManager = App.getInstance().getNetworksManager();
		NetworksManifest manifest = networksManager.getInstalledNetworksManifest();
		
		List<Schedule> schedules = null;
		if (manifest != null) {
			List<Network> networks = manifest.getNetworks();
			if (networks != null) {
				schedules = new ArrayList<Schedule>(2);
				for (Network network : networks) {
			
					List<Schedule> nSchedules = network.getSchedules();
					List<Schedule> activeSchedules = getActiveSchedules(nSchedules, time, false);
					schedules.addAll(activeSchedules);
				}
			}
		}
		return schedules;
	}

	
	/**
	 * Keeps schedules that have an id and nonzero bounds containing time, plus, when
	 * includeFutureSchedules is set, ones starting at or after time. Example: bounds 100 to 200
	 * are kept for time 150 but not for 250; bounds starting at 300 are kept for time 250 only
	 * with includeFutureSchedules.
	 */
	public List<Schedule> getActiveSchedules(List<Schedule> schedules, long time, 
			 								boolean includeFutureSchedules) {
		
		List<Schedule> activeAndFutureSchedules = new ArrayList<Schedule>();
		
		if (schedules != null) {
			for (Schedule schedule : schedules) {
				try {
					String scheduleId = schedule.getId();
					if (scheduleId != null) {

						long from = schedule.getFrom();
						long to = schedule.getTo();
						
						boolean isActiveOrFuture = false;
						// A zero bound marks the schedule as never active.
						if ((from != 0) && (to != 0)) {
							isActiveOrFuture = (from <= time && to >= time) || (includeFutureSchedules && from >= time);
						}
						if (isActiveOrFuture) {
							// check if no schedule exist with the same id or replace 
							boolean isNewerSchedule = true;
							
							int version = schedule.getVersion(); 
							
							int activeAndFutureSchedulesLength = activeAndFutureSchedules.size();
							for (int i = 0; i < activeAndFutureSchedulesLength; i++) {
								
								Schedule newerSchedule = activeAndFutureSchedules.get(i); 
								String newerScheduleId = newerSchedule.getId();
								if (scheduleId.equals(newerScheduleId)) {
									// A kept schedule with the same id and a version no higher is
									// replaced in place, so list order stays the same. With equal
									// versions the later one wins; a lower version is dropped.
									if(newerSchedule.getVersion() <= version) {
										// replace active schedule
										activeAndFutureSchedules.set(i, schedule);
									}
									// Ids are unique in the result, so the scan can stop at the
									// first match, whichever schedule was kept.
									isNewerSchedule = false;
									break;
								}
							}
							
							if(isNewerSchedule) {
								activeAndFutureSchedules.add(schedule);
							}
						}	
					}
				
				} catch (RuntimeException re) {
		    		// A schedule whose getters throw is logged and skipped; the rest are still
		    		// checked.
		    		Log.e(LOG_TAG, "Error getting active schedule", re);
		    	} 
			}
		}
		return activeAndFutureSchedules;
	}



	/**
	 * Returns the first active schedule, in network order, whose network id matches.
	 */
	public Schedule getActiveSchedule(String networkId, long time) {
		if (networkId == null) {
			return null;
		}
		
		List<Schedule> schedules = getActiveSchedules(time);
		if (schedules != null) {
			for (Schedule schedule : schedules) {
				Network network = schedule.getNetwork();
				if (network != null && networkId.equals(network.getId())) {
					return schedule;
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches the given name against each schedule's URL.
	 */
	public Schedule getSchedule(String scheduleDbName){
		if (scheduleDbName == null) {
			return null;
		}
		
		NetworksManager networksManager = App.getInstance().getNetworksManager();
		NetworksManifest manifest = networksManager.getInstalledNetworksManifest();
		
		if (manifest != null) {
			List<Network> networks = manifest.getNetworks();
			if (networks != null) {
				for (Network network : networks) {
					List<Schedule> schedules = network.getSchedules();
					for(Schedule schedule : schedules){
						if (scheduleDbName.equals(schedule.getUrl())){
							return schedule;
						}
					}
				}
			}	
		} 
		
		return null;
	}
	
	/**
	 * Uses the current wall-clock time and App's ScheduleManager instance.
	 */
	public ArrayList<String> getAllSchedulesDbNames(){
		List<Schedule> activeSchedules = App.getInstance().getScheduleManager().getActiveSchedules(new Date().getTime());
		return getScheduleDbNames(activeSchedules);
	}
	
	
	/**
	 * One URL per schedule, in list order; a null list gives an empty result.
	 */
	public ArrayList<String> getScheduleDbNames(List<Schedule> activeSchedules){
		ArrayList<String> activeSchedulesDbs = new ArrayList<String>();
		
		if (activeSchedules != null){
			for(Schedule sch : activeSchedules){
				activeSchedulesDbs.add(sch.getUrl());
			}
		}
		
		return activeSchedulesDbs;
	}
	
	
}
