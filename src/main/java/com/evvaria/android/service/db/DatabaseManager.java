/*
 * Opens SQLite database files from the app's database directory on first request and caches each
 * handle by file name, so later getDatabase calls with the same name reuse the open handle.
 * closeDatabase and closeAllOpenDatabase close handles and drop them from the cache, so the next
 * getDatabase opens the file again.
 */
package com.evvaria.android.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DatabaseManager {

    private static final String LOG_TAG = "DatabaseManager";

    private Context context;

    private Map<String, SQLiteDatabase> cache = new HashMap<>();

    public DatabaseManager(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getDatabase(String dbFilename) {
        SQLiteDatabase db = cache.get(dbFilename);
        if (db == null) {
            try {
                File file = context.getDatabasePath(dbFilename);
                db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                Log.i(LOG_TAG, "Database '" + dbFilename + "' opened");

                // Each newly opened handle gets the de-CH locale, used for localized collation,
                // before it is cached.
                Locale deCH = new Locale("de", "CH");
                db.setLocale(deCH);

                cache.put(dbFilename, db);
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error opening database '" + dbFilename + "'", e);
            }
        }

        return db;
    }

    public void closeDatabase(String dbFilename) {
        SQLiteDatabase db = cache.get(dbFilename);
        if (db != null) {
            if (db.isOpen()) {
                db.close();
            }
            cache.remove(dbFilename);
        }
    }

    public void closeAllOpenDatabase() {
        for (Map.Entry<String, SQLiteDatabase> pairs : cache.entrySet()) {
            SQLiteDatabase db = pairs.getValue();
            db.close();
        }

        cache.clear();
    }
}
