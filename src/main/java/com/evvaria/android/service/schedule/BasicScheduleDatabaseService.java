/*
 * Reads station, station-group, departure and stop-sequence data from a schedule's SQLite database
 * and turns the rows into list items for display. Each public method gets the database for a
 * schedule from the database manager, runs one query, walks the cursor into model objects and
 * closes it. A null schedule, a missing database or a query that throws gives an empty array,
 * null, -1, 0 or an untouched output list, never an exception. Station icons come from the
 * optional line icon drawer, and the line manager adds line names and colours to departures.
 * Station positions are stored in the CH1903 grid and are converted or measured with
 * LocationUtils.
 */
package com.evvaria.android.service.schedule;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.evvaria.android.core.ArrayUtils;
import com.evvaria.android.core.LocationUtils;
import com.evvaria.android.core.TimeUtils;
import com.evvaria.android.model.BasicSchedule;
import com.evvaria.android.model.DepartureListItem;
import com.evvaria.android.model.LineInfo;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.model.NearbyStationListItem;
import com.evvaria.android.model.PearlChainListItem;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.model.RecentStationListItem;
import com.evvaria.android.model.StationListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides the methods for getting data for the stations and the departures.
 */
public class BasicScheduleDatabaseService {

    private static final String LOG_TAG = "ScheduleDatabaseSer";

    /**
     * Icons are drawn up front in getStations only when the result has fewer rows than this. With
     * 49 stations every item gets a drawable; with 50 or more none do.
     */
    private static final int PRELOAD_STATION_ICONS_IF_LESS_STATIONS_THAN = 50;

    /**
     * May be null; every method that draws icons checks it first and leaves the drawable null when
     * it is missing.
     */
    private final LineIconDrawer lineIconDrawer;
    private final ScheduleDatabaseManager databaseManager;
    private final LineManager lineManager;
    private final Context context;

    public BasicScheduleDatabaseService(Context context, ScheduleDatabaseManager databaseManager,
            LineIconDrawer lineIconDrawer, LineManager lineManager) {
        this.context = context;
        this.databaseManager = databaseManager;
        this.lineIconDrawer = lineIconDrawer;
        this.lineManager = lineManager;
    }

    /**
     * Null schedule maps to a null database, and every caller treats a null database as "no data".
     */
    private SQLiteDatabase getDatabase(BasicSchedule schedule) {
        return (schedule == null ? null : databaseManager.getDatabase(schedule));
    }

    /**
     * Counts only active stations. A missing database or a failed query returns 0.
     */
    public int getStationsCount(BasicSchedule schedule) {
        int result = 0;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            return result;
        }
        Cursor cursor = null;
        // rawQuery failures are logged and leave the cursor null, which the check below turns into
        // the default result.
        try {
            cursor = db.rawQuery("SELECT count(*) FROM station where is_active = 1", null);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns every station group sorted by name without regard to case, each as a ListItem of id
     * and name, or an empty array on failure.
     */
    public ListItem[] getStationGroups(BasicSchedule schedule) {
        ListItem[] result;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            result = new ListItem[0];
            return result;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT id, name FROM station_group ORDER BY name COLLATE NOCASE", null);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            result = new ListItem[0];
            return result;
        }
        // The array is sized from the row count before the walk, so each row fills exactly one
        // slot in query order.
        int count = cursor.getCount();
        result = new ListItem[count];
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                ListItem navigationItem = new ListItem(id, name);
                result[i++] = navigationItem;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Shortcut for all active stations; -1 is the group id that means "no group filter".
     */
    public StationListItem[] getStations(BasicSchedule schedule, boolean loadLocation) {
        return getStations(schedule, -1, loadLocation);
    }

    /**
     * Returns active stations sorted by name, either all of them or only those linked to the given
     * group through the cross-reference table.
     */
    public StationListItem[] getStations(BasicSchedule schedule, int stationGroupId,
            boolean loadLocation) {
        StationListItem[] result;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            result = new StationListItem[0];
            return result;
        }
        String query;
        // The group id is an int, so concatenating it into the join condition can only add digits
        // and a sign.
        if (stationGroupId == -1) {
            query = "SELECT id,name,city,station_icon_desc,nearby_station_radius, has_complete_schedule, ref_id FROM station WHERE station.is_active = 1 ORDER BY station.name COLLATE NOCASE";
        } else {
            query = "SELECT station.id,station.name,station.city,station.station_icon_desc,"
                    + "station.nearby_station_radius, station.has_complete_schedule, station.ref_id FROM station JOIN "
                    + "station_to_station_group_xref xref ON station.id = xref.station_id AND xref.station_group_id = "
                    + stationGroupId
                    + " AND station.is_active = 1 ORDER BY station.name COLLATE NOCASE";
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            result = new StationListItem[0];
            return result;
        }
        int count = cursor.getCount();
        result = new StationListItem[count];
        // Decided once from the total row count, so either every item in this result has an icon
        // or none does.
        boolean loadIcons = count < PRELOAD_STATION_ICONS_IF_LESS_STATIONS_THAN;
        if (cursor.moveToFirst()) {
            Resources resources = context.getResources();
            int i = 0;
            do {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                String city = cursor.getString(2);
                String stationIconDesc = cursor.getString(3);
                int nearbyStationRadius = cursor.getInt(4);
                boolean hasCompleteSchedule = (cursor.getInt(5) > 0);
                String refId = cursor.getString(6);

                // NaN marks "no location loaded" when loadLocation is false.
                double latitude = Double.NaN;
                double longitude = Double.NaN;
                // Each station costs an extra query here; the stored northing/easting pair is
                // converted from CH1903 to WGS84 latitude and longitude.
                if (loadLocation) {
                    double[] latLng = getStationLocation(schedule, id);
                    double[] latLngWgs84 = LocationUtils.ch1903ToWgs84(latLng[0], latLng[1]);
                    latitude = latLngWgs84[0];
                    longitude = latLngWgs84[1];
                }
                Drawable drawable = null;
                if (loadIcons && lineIconDrawer != null) {
                    drawable = lineIconDrawer.drawLineIcon(resources, schedule, lineManager,
                            stationIconDesc);
                }
                StationListItem station = new StationListItem(id, name, city, drawable,
                        stationIconDesc, nearbyStationRadius, hasCompleteSchedule, refId, schedule,
                        latitude, longitude);
                result[i++] = station;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Looks up the internal id for an external reference id through a bound parameter. Returns the
     * first matching row's id, or -1 when there is no database, the query fails or nothing
     * matches.
     */
    public int getStationId(BasicSchedule schedule, String stationRefId) {
        int result = -1;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            return result;
        }
        String query = "SELECT id FROM  station WHERE ref_id=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] { stationRefId });
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            return result;
        }
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Builds a display name from the station's city and name. If no row matches, both stay null
     * and null is returned.
     */
    public String getStationName(BasicSchedule schedule, int stationId) {
        String stationName = null;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            return stationName;
        }
        String query = "SELECT city, name FROM  station WHERE id=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] { String.valueOf(stationId) });
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            return stationName;
        }
        String city = null;
        String name = null;
        if (cursor.moveToFirst()) {
            city = cursor.getString(0);
            name = cursor.getString(1);
        }
        cursor.close();
        // A null city gives the bare name, a city equal to the name is not repeated, and otherwise
        // the city follows a comma, e.g. name "Central" and city "Lakeside" give "Central,
        // Lakeside".
        if (city == null) {
            return name;
        } else if (city.equals(name)) {
            stationName = name;
        } else {
            stationName = name + ", " + city;
        }
        return stationName;
    }

    /**
     * Returns the city of the first station with the given reference id, or null when there is no
     * database, the query fails or nothing matches.
     */
    public String getStationCity(BasicSchedule schedule, String stationRefId) {
        String city = null;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            return city;
        }
        String query = "SELECT city FROM  station WHERE ref_id=?";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, new String[] { stationRefId });
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            return city;
        }
        if (cursor.moveToFirst()) {
            city = cursor.getString(0);
        }
        cursor.close();
        return city;
    }

    /**
     * Finds the stored recent stations in this schedule's database and appends a list item for
     * each matching row to recentStationsListItems. The caller owns that list; it is added to,
     * never cleared, and rows come in database order rather than the order of recentStations.
     */
    public void getRecentStations(BasicSchedule schedule, List<RecentStation> recentStations,
            String networkName, boolean areStationsFromOtherSchedule,
            List<RecentStationListItem> recentStationsListItems) {

        // An empty list would leave the WHERE clause empty, so it returns before any SQL is built.
        if (schedule == null || recentStations == null || recentStations.isEmpty()) {
            return;
        }
        SQLiteDatabase db = getDatabase(schedule);

        StringBuilder query = new StringBuilder();
        List<String> arguments = new ArrayList<String>();

        // Builds one parenthesised group per recent station joined by OR. Arguments are added in
        // the same order as their placeholders so the bindings line up.
        int stationLength = recentStations.size();
        for (int i = 0; i < stationLength; i++) {
            RecentStation station = recentStations.get(i);
            String stationName = station.getStationName();
            String stationCity = station.getStationCity();

            if (i == 0) {
                station.getNetworkId();
            } else {
                query.append(" OR ");
            }
            query.append("(name=?");
            arguments.add(stationName);

            query.append(" AND city=?");
            arguments.add(stationCity);

            // The reference id test is added only when one is present. For two stations where only
            // the second has a reference id the clause is "(name=? AND city=?) OR (name=? AND
            // city=? AND ref_id=?)" with five arguments.
            String refId = station.getStationReferenceId();
            if (!TextUtils.isEmpty(refId)) {
                query.append(" AND ref_id=?");
                arguments.add(refId);
            }
            query.append(")");
        }
        String queryString = query.toString();
        String queryToExecute = "SELECT id, name, city, station_icon_desc, "
                + "nearby_station_radius, has_complete_schedule, ref_id FROM  station WHERE "
                + queryString;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryToExecute,
                    arguments.toArray(new String[arguments.size()]));
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }

        if (cursor == null) {
            return;
        }
        // The network name is shown in brackets after the city only for stations from another
        // schedule.
        if (cursor.moveToFirst()) {
            Resources resources = context.getResources();
            String networkNameSuffix = "";
            if (areStationsFromOtherSchedule && networkName != null) {
                networkNameSuffix = " (" + networkName + ")";
            }
            do {
                int id = cursor.getInt(0);
                String name = cursor.getString(1);
                String city = cursor.getString(2);
                String stationIconDesc = cursor.getString(3);

                int nearbyStationRadius = cursor.getInt(4);
                boolean hasCompleteSchedule = (cursor.getInt(5) > 0);
                String refId = cursor.getString(6);

                Drawable drawable = null;
                if (lineIconDrawer != null) {
                    drawable = lineIconDrawer.drawLineIcon(resources, schedule, lineManager,
                            stationIconDesc);
                }
                // The city shown carries the network suffix, while the plain city is also passed
                // on separately. Unlike getStations, every recent station gets its icon drawn.
                RecentStationListItem station = new RecentStationListItem(id, name, city
                        + networkNameSuffix, drawable, nearbyStationRadius, hasCompleteSchedule,
                        schedule, city, false, refId);

                recentStationsListItems.add(station);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Returns departures from one station that fall in a time window around
     * departuresDateTimeStamp, sorted by DepartureListItem's natural order. Times are in minutes
     * of the day until the last step, which turns them into seconds. Each row is one traversal
     * passing this station, and each start time of that traversal can yield one departure.
     */
    public DepartureListItem[] getDepartures(BasicSchedule schedule, int stationId,
            long departuresDateTimeStamp, int minutesBeforeFromNow, int minutesAfterFromNow,
            long scheduleStartDate, long scheduleEndDate) {

        DepartureListItem[] result;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            result = new DepartureListItem[0];
            return result;
        }
        String query = "SELECT schedule.time, traversal.id, traversal.line_id, traversal.start_times,"
                + " traversal.availability, traversal.vehicle_type, station.id, station.name, station.city, traversal.low_platform"
                + " FROM schedule"
                + " JOIN traversal ON schedule.station_id = "
                + stationId
                + " AND schedule.traversal_id = traversal.id"
                + " JOIN station ON traversal.stop_station_id = station.id"
                + " WHERE schedule.time != -1 AND is_end_station != 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            result = new DepartureListItem[0];
            return result;
        }
        Set<String> lineIdsWithDepartures = new HashSet<String>();
        int count = cursor.getCount();
        List<DepartureListItem> departures = new ArrayList<DepartureListItem>(count * 2);
        if (cursor.moveToFirst()) {
            // Whole days from schedule start to the end and to the requested moment. A request
            // before the start is clamped to day 0, and one after the end closes the cursor and
            // returns nothing.
            int scheduleTotalDays = (int) ((scheduleEndDate - scheduleStartDate) / DateUtils.DAY_IN_MILLIS);
            int scheduleDaysUntilNow = (int) ((departuresDateTimeStamp - scheduleStartDate) / DateUtils.DAY_IN_MILLIS);
            if (scheduleDaysUntilNow < 0) {
                scheduleDaysUntilNow = 0;
            } else if (scheduleDaysUntilNow > scheduleTotalDays) {
                cursor.close();
                result = new DepartureListItem[0];
                return result;
            }
            scheduleDaysUntilNow += 2; // day offsets in the availability data start at 2
            // The window is [now + minutesBeforeFromNow, now + minutesAfterFromNow] in minutes
            // since midnight. For 23:30 (1410) with 0 and 60 it is 1410 to 1470. The upper end
            // passes 1440, so 30 minutes of the next day are checked as well.
            int currentMinutesOfDay = TimeUtils.getSecondsSinceMidnightFromTimestamp(departuresDateTimeStamp) / 60;
            int fromOffset = currentMinutesOfDay + minutesBeforeFromNow;
            int toOffset = currentMinutesOfDay + minutesAfterFromNow;
            boolean checkNextDay = (toOffset > 1440);
            int toOffsetNextDay = (checkNextDay ? toOffset - 1440 : 0);
            do {
                int scheduleTime = cursor.getInt(0);
                int traversalId = cursor.getInt(1);
                String departureLineId = cursor.getString(2);
                String traversalTimes = cursor.getString(3);
                byte[] availability = cursor.getBlob(4);
                String vehicleType = cursor.getString(5);

                int endStationId = cursor.getInt(6);
                String endStationName = cursor.getString(7);
                String endStationCity = cursor.getString(8);

                boolean traversalLowPlatform = (cursor.getInt(9) > 0);

                // Availability is checked for today, for tomorrow only when the window runs past
                // midnight, and for yesterday only when yesterday is still inside the schedule
                // (offset 2 or more).
                boolean isAvailableForDay = checkAvailabilityForDay(availability,
                        scheduleDaysUntilNow);
                boolean isAvailableForNextDay = false;
                if (checkNextDay) {
                    isAvailableForNextDay = checkAvailabilityForDay(availability,
                            scheduleDaysUntilNow + 1);
                }
                boolean isAvailableForPrevDay = false;
                if (scheduleDaysUntilNow - 1 >= 2) {
                    isAvailableForPrevDay = checkAvailabilityForDay(availability,
                            scheduleDaysUntilNow - 1);
                }
                // A traversal that runs on none of the three days cannot produce a departure, so
                // its times are not parsed.
                if (!(isAvailableForPrevDay || isAvailableForDay || isAvailableForNextDay)) {
                    continue;
                }

                boolean isDepartureValid = false;
                // Each start time plus this station's schedule time gives the minute the vehicle
                // is here, e.g. start 480 and schedule time 12 give 492 (08:12).
                int[] times = ArrayUtils.splitIntegersString(traversalTimes);
                for (int i = 0, endI = times.length; i < endI; i++) {
                    int time = times[i];
                    int departureTime = scheduleTime + time;
                    boolean isPrevDay = false;
                    // A time past 1440 belongs to a run that began the day before. If yesterday's
                    // run operates, it is shifted back into today: 1445 becomes 5 and is then
                    // tested against today's window.
                    if (departureTime > 1440 && isAvailableForPrevDay) {
                        departureTime = departureTime - 1440;
                        isPrevDay = true;
                    }
                    boolean isAfterCurrentTime = false;
                    // Boundaries: a time equal to fromOffset is excluded, one equal to toOffset is
                    // included.
                    if (isAvailableForDay || isPrevDay) {
                        if (departureTime > fromOffset && departureTime <= toOffset) {
                            isAfterCurrentTime = true;
                        }
                    }
                    // Otherwise the time is tried as an early-morning departure tomorrow. In the
                    // 23:30 example, 15 satisfies 0 < 15 < 30 and becomes 1455, so it sorts after
                    // today's times.
                    if (!isAfterCurrentTime && checkNextDay && isAvailableForNextDay) {
                        isAfterCurrentTime = (departureTime > 0 && departureTime < toOffsetNextDay);
                        if (isAfterCurrentTime) {
                            departureTime = departureTime + 1440;
                        }
                    }
                    if (!isAfterCurrentTime) {
                        continue;
                    }
                    // Minutes become seconds since the requested day's midnight; next-day
                    // departures go past 86400.
                    departureTime = departureTime * 60;
                    DepartureListItem departure = new DepartureListItem(traversalId, time,
                            departureLineId, endStationName, endStationCity, departureTime,
                            vehicleType, traversalLowPlatform);
                    departure.setEndStationId(endStationId);
                    departures.add(departure);
                    if (!isDepartureValid) {
                        isDepartureValid = true;
                    }
                }
                if (isDepartureValid) {
                    lineIdsWithDepartures.add(departureLineId);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Line name, colours and agency are filled in after the cursor is closed, with one line
        // manager lookup per departure. Without a line manager the items keep only the line id.
        if (lineManager != null) {
            for (DepartureListItem departure : departures) {
                String lineId = departure.getLineId();
                LineInfo lineInfo = lineManager.getLineInfoByLineId(schedule, lineId);
                String lineName = lineInfo.getLineName();
                int lineBgColor = lineInfo.getBgColor();
                int lineFgColor = lineInfo.getFgColor();
                String agency = lineInfo.getAgency();
                departure.setLineName(lineName);
                departure.setLineNumberBackground(lineBgColor);
                departure.setLineNumberForeground(lineFgColor);
                departure.setAgency(agency);
            }
        }

        result = departures.toArray(new DepartureListItem[departures.size()]);
        Arrays.sort(result);
        return result;
    }

    /**
     * Sets the line icon of each stop-sequence item from its station's icon description, looked up
     * in one query by reference id. Items whose reference id has no row keep their current
     * drawable.
     */
    public void getPearlChainLineIcons(BasicSchedule schedule, PearlChainListItem[] pearlChain) {
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            return;
        }

        // One bound placeholder per item keeps reference ids out of the SQL text; three items give
        // "IN(?,?,?)".
        int length = pearlChain.length;
        // one bound placeholder per reference id
        StringBuilder stationRefIds = new StringBuilder();
        List<String> stationRefIdArgs = new ArrayList<String>(length);
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                stationRefIds.append(',');
            }
            PearlChainListItem item = pearlChain[i];
            stationRefIds.append('?');
            stationRefIdArgs.add(String.valueOf(item.getStationReferenceId()));
        }

        String query = "SELECT ref_id,station_icon_desc FROM station WHERE ref_id IN("
                + stationRefIds.toString() + ")";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query,
                    stationRefIdArgs.toArray(new String[stationRefIdArgs.size()]));
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            return;
        }
        // Rows with a null reference id cannot match any item and are skipped.
        if (cursor.moveToFirst()) {
            Resources resources = context.getResources();
            do {
                String stationRefId = cursor.getString(0);
                String stationIconDesc = cursor.getString(1);
                if (stationRefId == null) {
                    continue;
                }
                // Every item with a matching reference id is updated, so a station that appears
                // twice in the sequence gets its icon set on both items.
                for (int j = 0; j < length; j++) {
                    PearlChainListItem item = pearlChain[j];
                    String itemStationRefId = item.getStationReferenceId();
                    if (stationRefId.equals(itemStationRefId)
                            && item instanceof PearlChainListItem && lineIconDrawer != null) {
                        Drawable drawable = lineIconDrawer.drawLineIcon(resources, schedule,
                                lineManager, stationIconDesc);
                        item.setImageDrawable(drawable);
                    }
                }
            } while (cursor.moveToNext());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Returns the stops of one traversal in traversal order, each with its arrival time in
     * seconds, and marks the stop the user came from as current. departureTime is the traversal's
     * start minute; time is the minute the departure was shown at stationId.
     */
    public PearlChainListItem[] getPearlChain(BasicSchedule schedule, int traversalId,
            int departureTime, int stationId, int time) {
        PearlChainListItem[] result;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            result = new PearlChainListItem[0];
            return result;
        }
        // Rows with an arrival time of -1 are left out, so such stops never show up in the
        // sequence.
        String query = "SELECT schedule.arrival_time,schedule.time,"
                + "station.id,station.name,station.city,station.station_icon_desc,station.nearby_station_radius,"
                + "station.has_complete_schedule,station.ref_id FROM traversal JOIN station stop_station"
                + " ON traversal.stop_station_id = stop_station.id"
                + " JOIN schedule ON schedule.traversal_id = traversal.id"
                + " JOIN station ON schedule.station_id = station.id WHERE" + " traversal.id = "
                + traversalId + " AND arrival_time != -1" + " ORDER BY traversal_order";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            result = new PearlChainListItem[0];
            return result;
        }
        int count = cursor.getCount();
        List<PearlChainListItem> pearlChain = new ArrayList<PearlChainListItem>(count * 2);
        if (cursor.moveToFirst()) {
            Resources resources = context.getResources();
            boolean posSet = false;
            int bgPos = -1;
            int fgPos = -1;
            int pos = 0;
            do {
                int arrivalStamp = cursor.getInt(0);
                int scheduleTime = cursor.getInt(1);

                int itmStationId = cursor.getInt(2);
                String itmName = cursor.getString(3);
                String itmCity = cursor.getString(4);
                String itmStationIconDesc = cursor.getString(5);
                int nearByStationRadius = cursor.getInt(6);
                boolean hasCompleteSchedule = (cursor.getInt(7) == 1);
                String itmRefId = cursor.getString(8);

                // fgPos keeps the first visit to stationId. bgPos keeps the last visit whose start
                // plus schedule time equals the shown time, which tells repeated visits on a
                // looping route apart.
                if (stationId == itmStationId) {
                    if (!posSet) {
                        fgPos = pos;
                        posSet = true;
                    }
                    if (departureTime + scheduleTime == time) {
                        bgPos = pos;
                    }
                }
                // Arrival offset and start minute are added and converted to seconds, e.g. start
                // 480 and arrival 25 give 30300.
                arrivalStamp = departureTime * 60 + arrivalStamp * 60;
                Drawable drawable = null;
                if (lineIconDrawer != null) {
                    drawable = lineIconDrawer.drawLineIcon(resources, schedule, lineManager,
                            itmStationIconDesc);
                }
                PearlChainListItem pearlChainListItem = new PearlChainListItem(itmName, itmCity,
                        arrivalStamp, itmStationId, 0,
                        nearByStationRadius, hasCompleteSchedule, drawable, itmRefId, 0, false);

                pearlChain.add(pearlChainListItem);
                pos++;
            } while (cursor.moveToNext());
            // The exact time match wins over the first visit. If the station is not in the
            // sequence, no item is marked.
            PearlChainListItem foundItem = null;
            if (bgPos >= 0) {
                foundItem = pearlChain.get(bgPos);
            } else if (fgPos >= 0) {
                foundItem = pearlChain.get(fgPos);
            }
            if (foundItem != null) {
                foundItem.setStationType(PearlChainListItem.STATION_TYPE_CURRENT);
            }
        }
        cursor.close();

        result = pearlChain.toArray(new PearlChainListItem[pearlChain.size()]);
        return result;
    }

    /**
     * Returns {northing, easting} as stored in the CH1903 grid, or null when there is no database,
     * the query fails or the id is unknown.
     */
    public double[] getStationLocation(BasicSchedule schedule, int stationId) {
        double[] location = null;
        SQLiteDatabase db = getDatabase(schedule);
        if (db == null) {
            return location;
        }
        String query = "SELECT northing,easting FROM station WHERE id=" + stationId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Error executing query", e);
        }
        if (cursor == null) {
            return location;
        }
        if (cursor.moveToFirst()) {
            double northing = cursor.getDouble(0);
            double easting = cursor.getDouble(1);
            location = new double[] { northing, easting };
        }
        cursor.close();
        return location;
    }

    /**
     * Finds active stations near a CH1903 point in every selected schedule and returns them sorted
     * by NearbyStationListItem's natural order. A stationId of -1 keeps every station; any other
     * value leaves that station out.
     */
    public NearbyStationListItem[] getNearbyStations(
            List<? extends BasicSchedule> allSelectedSchedules, double northing, double easting,
            int radius, int stationId) {
        // The search area is a square of side 2 × radius centred on the point. For radius 500 at
        // northing 200000, rows with northing from 199500 to 200500 qualify.
        double northingMinus = northing - radius;
        double northingPlus = northing + radius;
        double eastingMinus = easting - radius;
        double eastingPlus = easting + radius;

        List<NearbyStationListItem> result = new ArrayList<NearbyStationListItem>(10);
        for (int i = 0, endI = allSelectedSchedules.size(); i < endI; i++) {
            BasicSchedule currSchedule = allSelectedSchedules.get(i);
            SQLiteDatabase db = getDatabase(currSchedule);
            if (db == null) {
                continue;
            }
            String query = "SELECT id,name,city,northing,easting,station_icon_desc,nearby_station_radius,has_complete_schedule, ref_id FROM station"
                    + " WHERE is_active = 1"
                    + " AND northing BETWEEN "
                    + northingMinus
                    + " AND "
                    + northingPlus
                    + " AND easting BETWEEN "
                    + eastingMinus
                    + " AND "
                    + eastingPlus
                    + (stationId != -1 ? " AND id != " + stationId : "");

            // Each schedule has its own try block, so a failure in one database is logged and the
            // remaining schedules are still searched.
            try {
                Cursor cur = db.rawQuery(query, null);
                if (cur.moveToFirst()) {
                    Resources resources = context.getResources();
                    do {
                        int id = cur.getInt(0);
                        String name = cur.getString(1);
                        String city = cur.getString(2);
                        double northingLocation = cur.getDouble(3);
                        double eastingLocation = cur.getDouble(4);
                        String stationIconDesc = cur.getString(5);
                        int nearbyStationRadius = cur.getInt(6);
                        boolean hasCompleteSchedule = (cur.getInt(7) > 0);
                        String refId = cur.getString(8);

                        Drawable lineDrawable = null;
                        if (lineIconDrawer != null) {
                            lineDrawable = lineIconDrawer.drawLineIcon(resources, currSchedule,
                                    lineManager, stationIconDesc);
                        }
                        // Straight-line distance on the grid from the query point, stored on the
                        // item and used when sorting; the square above is the only filter.
                        int distance = LocationUtils.calculateDistanceCh1903(northing, easting,
                                northingLocation, eastingLocation);

                        NearbyStationListItem item = new NearbyStationListItem(id, name, city,
                                lineDrawable, nearbyStationRadius, hasCompleteSchedule,
                                currSchedule, northingLocation, eastingLocation, distance, refId);
                        result.add(item);
                    } while (cur.moveToNext());
                }
                cur.close();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Error getting nearby stations for db '" + db + "'", e);
            }
        }
        NearbyStationListItem[] array = result.toArray(new NearbyStationListItem[result.size()]);
        Arrays.sort(array);
        return array;
    }

    /**
     * Tests one bit of the availability bitmap, where daysUntilNow already carries the offset of
     * 2. Bits run from the most significant end of each byte.
     */
    private static boolean checkAvailabilityForDay(byte[] availability, int daysUntilNow) {
        // A single zero byte means the traversal runs on every day.
        if ((availability.length == 1) && (availability[0] == 0)) {
            return true;
        }
        // Byte index is offset / 8 and bit is 7 - offset % 8. Offset 10 reads byte 1 with mask 1
        // << 5 = 32; offset 2, the first schedule day, reads byte 0 with mask 32 too.
        int pos = (int) (daysUntilNow / 8.0);
        daysUntilNow = 7 - daysUntilNow % 8;
        if ((1 << daysUntilNow & availability[pos]) != 0) {
            return true;
        }
        return false;
    }
}
