/*
 * Loads every row of a schedule database's line table once, at construction, into two in-memory
 * maps keyed by line id and by line name, which the lookups then read without touching the
 * database. The lookups ignore their schedule argument; each instance serves only the schedule
 * given to its constructor.
 */
package com.evvaria.android.network.schedule.line;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;

import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.model.LineInfo;
import com.evvaria.android.service.schedule.LineManager;
import com.evvaria.android.service.schedule.ScheduleDatabaseManager;

import java.util.HashMap;
import java.util.Map;

public class LineManagerForSchedule implements LineManager {

	private Map<String, LineInfo> cacheById = new HashMap<String, LineInfo>();
	private Map<String, LineInfo> cacheByName = new HashMap<String, LineInfo>();
	
	public LineManagerForSchedule(ScheduleDatabaseManager databaseManager, BasicSchedule schedule) {
		SQLiteDatabase db = databaseManager.getDatabase(schedule);
		
		// A null database leaves both maps empty, so every lookup returns null.
		if (db != null) {

			String sqlAgency = "SELECT id,name,bg_color_r,bg_color_g,bg_color_b,fg_color_r,fg_color_g,fg_color_b,agency FROM line";
			String sqlWithoutAgency = "SELECT id,name,bg_color_r,bg_color_g,bg_color_b,fg_color_r,fg_color_g,fg_color_b FROM line";
		
			Cursor cursor = null;
			boolean columnAgencyExists = true;
			
			// If the line table lacks the agency column the first query fails and the second loads
			// the same rows without agency; if both fail, the error is logged and the maps stay
			// empty.
			try {
				cursor = db.rawQuery(sqlAgency, null);
			} catch (RuntimeException e) {
				columnAgencyExists = false;
				try {
					cursor = db.rawQuery(sqlWithoutAgency, null);
				} catch (RuntimeException e2) {
					Log.e("LineManagerImpl", "Error executing query");
				}				
			}
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String id = cursor.getString(0);
						String name = cursor.getString(1);
		
						// Color channels are stored as fractions and scaled with truncation, e.g.
						// 0.5 gives 127.
						int backgroundRed = (int) (255 * cursor.getFloat(2));
						int backgroundGreen = (int) (255 * cursor.getFloat(3));
						int backgroundBlue = (int) (255 * cursor.getFloat(4));
						int backgroundColor = Color.rgb(backgroundRed, backgroundGreen, backgroundBlue);
		
						int foregroundRed = (int) (255 * cursor.getFloat(5));
						int foregroundGreen = (int) (255 * cursor.getFloat(6));
						int foregroundBlue = (int) (255 * cursor.getFloat(7));
						int foregroundColor = Color.rgb(foregroundRed, foregroundGreen, foregroundBlue);
						
						String agency = null;
						if (columnAgencyExists) {
							agency = cursor.getString(8); 
						}
						
						LineInfo lineIconInfo = new LineInfo(name, backgroundColor, foregroundColor, agency);
						
						cacheById.put(id, lineIconInfo);
						// A repeated id or name keeps the last row read.
						cacheByName.put(name, lineIconInfo);						
					} while (cursor.moveToNext());
				}				
				cursor.close();
			}		
		}
	}

	@Override
	public LineInfo getLineInfoByLineId(BasicSchedule schedule, String lineId) {
		return cacheById.get(lineId);
	}
	
	@Override
	public LineInfo getLineInfoByLineName(BasicSchedule schedule, String lineName) {
		return  cacheByName.get(lineName);
	}

}
