/*
 * Serves line lookups for any schedule by creating one LineManagerForSchedule per schedule on
 * first use and reusing it afterwards, so each schedule's line table is read from the database
 * only once.
 */
package com.evvaria.android.network.schedule.line;

import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.model.LineInfo;
import com.evvaria.android.service.schedule.LineManager;
import com.evvaria.android.service.schedule.ScheduleDatabaseManager;

import java.util.HashMap;
import java.util.Map;

public final class LineManagerImpl implements LineManager {

	private ScheduleDatabaseManager databaseManager;
	/**
	 * Keyed by the schedule through its equals and hashCode; entries are never removed.
	 */
	private Map<BasicSchedule, LineManagerForSchedule> cache = new HashMap<BasicSchedule, LineManagerForSchedule>();

	public LineManagerImpl(ScheduleDatabaseManager databaseManager) {
		this.databaseManager = databaseManager;		
	}

	@Override
	public LineInfo getLineInfoByLineId(BasicSchedule schedule, String lineId) {
		// delegate to schedule specific implementation
		return getLineManagerForSchedule(schedule).getLineInfoByLineId(schedule, lineId);
	}
	
	@Override
	public LineInfo getLineInfoByLineName(BasicSchedule schedule, String lineName) {
		// delegate to schedule specific implementation
		return getLineManagerForSchedule(schedule).getLineInfoByLineName(schedule, lineName);
	}
	
	/**
	 * A schedule whose database is unavailable still gets an empty manager, cached like any other,
	 * so later lookups return null without querying again.
	 */
	private LineManager getLineManagerForSchedule(BasicSchedule schedule) {
		LineManagerForSchedule lineManagerForSchedule = cache.get(schedule);
		if (lineManagerForSchedule == null) {
			lineManagerForSchedule = new LineManagerForSchedule(databaseManager, schedule);
			cache.put(schedule, lineManagerForSchedule);
		}
		return lineManagerForSchedule;
	}	
}
