/*
 * Keeps the user's favorite timetables, each a departure station, destination station and line, in
 * a CSV file in internal storage. Every public read or change first reloads the list from the
 * file, and every change rewrites the whole file. So the file is the source of truth, and the
 * in-memory list is only a working copy. Favorites are matched by departure station reference id,
 * destination station reference id and line id.
 */
package com.evvaria.android.timetable.favorites;

import android.util.Log;

import com.evvaria.android.line.model.Line;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.storage.InternalStorage;
import com.evvaria.android.timetable.model.TimetableSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public final class FavoriteTimetablesManager {
    /**
     * Each favorite takes three consecutive lines in this file, in the format shown in
     * loadFavoriteTimetables.
     */
    private static final String FAVORITE_TIMETABLES_FILENAME = "favorite_timetables.csv";

    public static final String TAG = "FavotireTiemtablesMgr";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FavoriteTimetablesManager instance = null;

    /**
     * Cleared and refilled in place by every load, so any list handed out earlier changes along
     * with it.
     */
    private List<TimetableSelection> favoriteTimetables;

    public static FavoriteTimetablesManager getInstance() {
        if (instance == null) {
            instance = new FavoriteTimetablesManager();
        }
        return instance;
    }

    private FavoriteTimetablesManager() {

    }

    /**
     * Returns true on the first favorite whose three ids all match, and false when the file holds
     * no favorites.
     */
    public boolean isTimetableFavorite(String departureStationId, String destinationStationId, String lineId) {
        boolean result = false;
        loadFavoriteTimetables();

        if (favoriteTimetables != null) {
            for (TimetableSelection favoriteTimetable : favoriteTimetables) {
                if (favoriteTimetable.getDepartureStation().getReferenceId().equals(departureStationId) &&
                        favoriteTimetable.getDestinationStation().getReferenceId().equals(destinationStationId) &&
                        favoriteTimetable.getLine().getId().equals(lineId)) {

                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The returned list is the manager's own list, and the next call to any loading method clears
     * and refills it.
     */
    public List<TimetableSelection> getAllFavoriteTimetables() {
        loadFavoriteTimetables();
        return favoriteTimetables;
    }

    /**
     * Clearing before reading keeps repeated loads from adding the same favorites twice.
     */
    private void loadFavoriteTimetables() {
        if (favoriteTimetables == null) {
            favoriteTimetables = new ArrayList<>();
        } else {
            favoriteTimetables.clear();
        }

        String favoriteTimetablesCsv = InternalStorage.readString(FAVORITE_TIMETABLES_FILENAME);

        if (favoriteTimetablesCsv != null) {

            // Favorite timetable consists of 3 rows:
            // <station modelId>;<station refId>;<station name>;<station place>
            // <station modelId>;<station refId>;<station name>;<station place>
            // <line modelId>;<line refId>;<line name>;<line bgColor>;<line fgColor>;<line Agency>;<line Type>
            StringTokenizer stringTokenizer = new StringTokenizer(favoriteTimetablesCsv, "\n");

            Station departureStation = null;
            Station destinationStation = null;
            Line line = null;
            // Counts the rows of the current three-row group, from 1 to 3, and goes back to 0
            // after each line row.
            int lineCounter = 0;
            String nextLine;

            while (stringTokenizer.hasMoreElements()) {
                nextLine = stringTokenizer.nextToken();
                lineCounter++;

                if (lineCounter == 1) {
                    // Departure station
                    departureStation = getStationFromCsvString(nextLine);
                } else if (lineCounter == 2) {
                    // Destination station
                    destinationStation = getStationFromCsvString(nextLine);
                } else if (lineCounter == 3) {
                    // Line
                    line = getLineFromCsvString(nextLine);
                    // If all data is available create a timetable selection and add it to the list of favorites
                    if ((departureStation != null) && (destinationStation != null) && (line != null)) {
                        // A group with a row whose model id is below 1 parses to null and is
                        // skipped. The counter still resets, so the next group stays aligned. For
                        // example, seven rows give at most two favorites, and the seventh row is
                        // ignored.
                        favoriteTimetables.add(new TimetableSelection(departureStation, destinationStation, line));
                    }
                    // Reset counter, no matter what kind of data is left
                    lineCounter = 0;
                }
            }

        } else {
            // Storage returned null here, while an empty file leaves the tokenizer with no rows
            // and logs nothing.
            Log.d(TAG, "No favorite timetables were found");
        }
    }

    /**
     * The row needs at least seven ';'-separated fields, and a non-numeric model id, colour or
     * missing field throws out of the load uncaught. A model id below 1 returns null without
     * reading the other fields.
     */
    private Line getLineFromCsvString(String line) {
        Line ret = null;

        String[] split = line.split(";");

        int lineModelId = Integer.valueOf(split[0]);

        if (lineModelId >= 1) {
            String id = split[1];
            String lineName = split[2];
            int bgColor = Integer.valueOf(split[3]);
            int fgColor = Integer.valueOf(split[4]);
            String agency = split[5];
            String type = split[6];

            ret = new Line(id, lineName, bgColor, fgColor, agency, type);
        }
        return ret;
    }

    /**
     * The row needs at least four ';'-separated fields. A model id below 1 yields null, which
     * drops the whole favorite it belongs to.
     */
    private Station getStationFromCsvString(String line) {
        Station ret = null;

        String[] split = line.split(";");
        int stationModelId = Integer.valueOf(split[0]);

        if (stationModelId >= 1) {
            String id = split[1];
            String name = split[2];
            String place = split[3];

            // Only the reference id, name and place are restored. The other constructor arguments
            // get null or 0.0.
            ret = new Station(id, null, name, place, null, 0.0, 0.0);
        }
        return ret;
    }

    public void addTimetableToFavorites(TimetableSelection timetable) {
        loadFavoriteTimetables();

        // Check if timetable is already a favorite
        // If not -> add it to the list of favorite timetables
        for (TimetableSelection favoriteTimetable : favoriteTimetables) {
            // A duplicate is a favorite with the same two station reference ids and line id. Other
            // fields are not compared.
            if (favoriteTimetable.getDepartureStation().getReferenceId().equals(timetable.getDepartureStation().getReferenceId()) &&
                    favoriteTimetable.getDestinationStation().getReferenceId().equals(timetable.getDestinationStation().getReferenceId()) &&
                    favoriteTimetable.getLine().getId().equals(timetable.getLine().getId())) {

                // Leaving here skips the file write, because nothing changed.
                return;
            }
        }

        favoriteTimetables.add(timetable);

        // The whole list, including the new entry, is rewritten to the file.
        storeTimetablesToFile();

    }

    private void storeTimetablesToFile() {
        String timetablesCsv;

        // The list is null only after replaceAllFavoriteTimetables was given null. Writing an
        // empty string makes the next load find no favorites.
        if (favoriteTimetables == null || favoriteTimetables.isEmpty()) {
            // Just write an empty string --> will overwrite file with empty content
            timetablesCsv = "";
        } else {
            timetablesCsv = createTimetableCsvString();
        }
        // Write CSV to a file
        InternalStorage.writeString(FAVORITE_TIMETABLES_FILENAME, timetablesCsv);
    }

    private String createTimetableCsvString() {

        StringBuilder builder = new StringBuilder();

        Station departureStation;
        Station destinationStation;
        Line line;
        int stationModelId;
        int lineModelId;

        // Favorites are written in list order, and each one adds either three rows or none.
        for (TimetableSelection timetable : favoriteTimetables) {

            departureStation = timetable.getDepartureStation();
            destinationStation = timetable.getDestinationStation();
            // This model id is checked for both stations and is also written as the first field of
            // the destination row.
            stationModelId = departureStation.getModelId();

            // Check if station and line model IDs are valid
            // If yes add both stations to string
            if (stationModelId >= 1 && timetable.getLine().getModelId() >= 1) {
                // Departure station
                builder.append(stationModelId).append(";")
                        .append(departureStation.getReferenceId()).append(";")
                        .append(departureStation.getName()).append(";")
                        .append(departureStation.getPlace()).append("\n");

                // Destination station
                builder.append(stationModelId).append(";")
                        .append(destinationStation.getReferenceId()).append(";")
                        .append(destinationStation.getName()).append(";")
                        .append(destinationStation.getPlace()).append("\n");

            }

            line = timetable.getLine();
            lineModelId = line.getModelId();

            // Rows are written only when both model IDs are at least 1, the same test used when
            // reading back, so the three rows of a favorite stay together.
            if (lineModelId >= 1 && stationModelId >= 1) {
                // Line
                builder.append(lineModelId).append(";")
                        .append(line.getId()).append(";")
                        .append(line.getLineName()).append(";")
                        .append(line.getBgColor()).append(";")
                        .append(line.getFgColor()).append(";")
                        .append(line.getAgency()).append(";")
                        .append(line.getType()).append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * The list is reloaded first, so removal works on the file's current content.
     */
    public void removeTimetableFromFavorites(String departureStationId, String destinationStationId, String lineId) {
        loadFavoriteTimetables();

        // Remove the first matching favorite, if any
        if (favoriteTimetables != null) {
            Iterator<TimetableSelection> iterator = favoriteTimetables.iterator();

            while (iterator.hasNext()) {
                TimetableSelection favoriteTimetable = iterator.next();

                if (favoriteTimetable.getDepartureStation().getReferenceId().equals(departureStationId) &&
                        favoriteTimetable.getDestinationStation().getReferenceId().equals(destinationStationId) &&
                        favoriteTimetable.getLine().getId().equals(lineId)) {

                    // Only the first match is removed, which is enough because
                    // addTimetableToFavorites refuses duplicates.
                    iterator.remove();
                    break;
                }
            }
        }
        // The file is rewritten even when no favorite matched.
        storeTimetablesToFile();
    }

    /**
     * Replaces all favorite timetables and storing the new list to file.
     * Caution! Might lead to data loss.
     */
    public void replaceAllFavoriteTimetables(List<TimetableSelection> timetableSelections) {
        // The caller's list becomes the manager's list, so a later load clears it in place and
        // refills it from the file.
        favoriteTimetables = timetableSelections;
        storeTimetablesToFile();
    }

}
