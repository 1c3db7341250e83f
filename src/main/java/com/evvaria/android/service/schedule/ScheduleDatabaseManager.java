/*
 * Maps a schedule to its own database by using the schedule's URL as the database filename, and
 * passes open and close requests to the shared DatabaseManager, so the same schedule always
 * resolves to the same database.
 */
package com.evvaria.android.service.schedule;

import android.database.sqlite.SQLiteDatabase;

import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.service.db.DatabaseManager;

public class ScheduleDatabaseManager {

	private final DatabaseManager databaseManager;

	public ScheduleDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	public SQLiteDatabase getDatabase(BasicSchedule schedule){
		// A null schedule yields a null database rather than an exception, so callers must check
		// the result.
		if (schedule == null){
			return null;
		}
		String dbFilename = getDatabaseFilename(schedule);
		SQLiteDatabase database = databaseManager.getDatabase(dbFilename);
		return database;
	}

	public void closeDatabase(BasicSchedule schedule){
		// A null schedule is ignored, so closing is harmless when no schedule is known.
		if(schedule != null) {
			String dbFilename = getDatabaseFilename(schedule);
			closeDatabase(dbFilename);
		}
	}

	public void closeDatabase(String dbFilename){
		databaseManager.closeDatabase(dbFilename);
	}

	public void closeAllOpenDatabase(){
		databaseManager.closeAllOpenDatabase();
	}

	/**
	 * The URL is used exactly as returned, with no changes, so two schedules with equal URLs share
	 * one database.
	 */
	private String getDatabaseFilename(BasicSchedule schedule) {
		String dbFilename = schedule.getUrl();
		return dbFilename;
	}

}
