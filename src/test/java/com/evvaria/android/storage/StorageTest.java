/*
 * Robolectric checks of local persistence: InternalStorage files, UnsecureStorage typed key
 * values, the recent and favourite station lists, and favourite timetables with their CSV file.
 * The station managers are singletons backed by files. Each test calls getStations once first, so
 * later adds work on the list read from storage.
 */
package com.evvaria.android.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evvaria.android.line.model.Line;
import com.evvaria.android.model.RecentStation;
import com.evvaria.android.network.recent.FavoriteStationsManager;
import com.evvaria.android.network.recent.RecentStationsManager;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.timetable.favorites.FavoriteTimetablesManager;
import com.evvaria.android.timetable.model.TimetableSelection;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void internalStorageWritesReadsAndDeletesFiles() {
        // A missing file reads as null, and deleting it returns false.
        assertNull(InternalStorage.read("none.bin"));
        assertFalse(InternalStorage.delete("none.bin"));
        assertTrue(InternalStorage.write("data.bin", new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, InternalStorage.read("data.bin"));
        // Writing a string replaces the earlier bytes of the same file, and non-ASCII text reads
        // back unchanged.
        assertTrue(InternalStorage.writeString("data.bin", "Zürich"));
        assertEquals("Zürich", InternalStorage.readString("data.bin"));
        assertTrue(InternalStorage.exists("data.bin"));
        assertTrue(InternalStorage.delete("data.bin"));
        assertFalse(InternalStorage.exists("data.bin"));
        assertEquals("images-net1@3x.png", InternalStorage.makeFilenameWithoutPathSeparator("images/net1@3x.png"));
    }

    @Test
    public void unsecureStorageKeepsTypedValues() {
        // The default comes back while the key has never been stored.
        assertEquals("none", UnsecureStorage.readString(UnsecureStorage.KEY_INSTALLED_VERSION, "none"));
        UnsecureStorage.storeString(UnsecureStorage.KEY_INSTALLED_VERSION, "2.9.1");
        UnsecureStorage.storeLong(UnsecureStorage.KEY_LAST_UPDATE_CHECK, 1234567890123L);
        UnsecureStorage.storeInt("count", 7);
        UnsecureStorage.storeBoolean("flag", true);
        assertEquals("2.9.1", UnsecureStorage.readString(UnsecureStorage.KEY_INSTALLED_VERSION, null));
        assertEquals(1234567890123L, UnsecureStorage.readLong(UnsecureStorage.KEY_LAST_UPDATE_CHECK, 0));
        assertEquals(7, UnsecureStorage.readInt("count", 0));
        assertTrue(UnsecureStorage.readBoolean("flag", false));

        UnsecureStorage.deleteData(UnsecureStorage.KEY_INSTALLED_VERSION);
        // Storing null behaves like storing nothing: reading gives the default "x". A deleted key
        // likewise reads as the default.
        UnsecureStorage.storeString("flag2", null);
        assertNull(UnsecureStorage.readString(UnsecureStorage.KEY_INSTALLED_VERSION, null));
        assertEquals("x", UnsecureStorage.readString("flag2", "x"));
    }

    @Test
    public void recentStationsKeepTheNewestFifteen() {
        RecentStationsManager recent = RecentStationsManager.getInstance();
        recent.getStations();
        // Seventeen stations, S0 to S16, are added, and only the newest 15, S2 to S16, are kept.
        for (int i = 0; i <= 16; i++) {
            recent.add("S" + i, "Liestal", "net1", "Net One", true, "ref" + i, true);
        }
        // Re-adding S5 with no city or reference moves it to the top. It keeps "Liestal" and
        // "ref5" from the earlier entry and takes the new real-time flag, false.
        recent.add("S5", null, "net1", "Net One", false, null, true);
        // An entry without a station name is not added: the list stays at 15 and S16 remains
        // second.
        recent.add(null, "Liestal", "net1", "Net One", false, "x", true);

        List<RecentStation> stations = recent.getStations();
        assertEquals(15, stations.size());
        RecentStation top = stations.get(0);
        assertEquals("S5", top.getStationName());
        assertEquals("Liestal", top.getStationCity());
        assertEquals("ref5", top.getStationReferenceId());
        assertFalse(top.isStationRealTime());
        assertEquals("S16", stations.get(1).getStationName());
        assertEquals("S2", stations.get(14).getStationName());
        // The file holds one line per station, newest first: network id, network name, name, city,
        // real-time flag and reference, each followed by a semicolon.
        assertTrue(InternalStorage.readString(InternalStorage.RECENT_STATIONS)
                .startsWith("net1;Net One;S5;Liestal;false;ref5;\nnet1;Net One;S16;"));

        recent.delete("S5", "Liestal", null);
        assertEquals("S16", recent.getStations().get(0).getStationName());
        // After deleting S5 by name and city, S16 is on top; deleteAll then empties the list.
        recent.deleteAll(true);
        assertEquals(0, recent.getStations().size());
    }

    @Test
    public void favouriteStationsAreUnlimitedAndMatchedByCityAndReference() {
        FavoriteStationsManager favorites = FavoriteStationsManager.getInstance();
        favorites.getStations();
        for (int i = 0; i < 20; i++) {
            // Unlike recent stations there is no cap, so all 20 additions stay.
            favorites.add("S" + i, "Liestal", "net1", "Net One", true, "ref" + i, true);
        }
        assertEquals(20, favorites.getStations().size());
        // A null city or reference matches any value, while a different city, reference or network
        // does not match.
        assertTrue(favorites.isStationInList("S3", null, null, "net1"));
        assertTrue(favorites.isStationInList("S3", "Liestal", "ref3", "net1"));
        assertFalse(favorites.isStationInList("S3", "Basel", null, "net1"));
        assertFalse(favorites.isStationInList("S3", null, "ref4", "net1"));
        assertFalse(favorites.isStationInList("S3", null, null, "net2"));

        // Delete treats a null city as a value: S3 stored with "Liestal" stays until it is deleted
        // with that city.
        favorites.delete("S3", null, "net1");
        assertTrue(favorites.isStationInList("S3", null, null, "net1"));
        favorites.delete("S3", "Liestal", "net1");
        assertFalse(favorites.isStationInList("S3", null, null, "net1"));
        assertEquals(19, favorites.getStations().size());

        // A favourite without city or reference is placed first and keeps a null reference;
        // deleting with a null city removes it.
        favorites.add("Ohne Ort", null, "net1", "Net One", false, null, true);
        assertNull(favorites.getStations().get(0).getStationReferenceId());
        favorites.delete("Ohne Ort", null, "net1");
        assertEquals(19, favorites.getStations().size());
    }

    @Test
    public void favouriteTimetablesAreStoredAndReadBack() {
        FavoriteTimetablesManager manager = FavoriteTimetablesManager.getInstance();
        Station from = new Station("A1", null, "Zentrum", "Liestal", null, 47.48, 7.73);
        Station to = new Station("B1", null, "Bahnhof", "Basel", null, 47.55, 7.59);
        Line line = new Line("10", "10", Color.RED, Color.WHITE, "BLT", "tram");
        // Starts from an empty list, since the manager's storage may already hold entries from an
        // earlier test.
        manager.replaceAllFavoriteTimetables(new java.util.ArrayList<TimetableSelection>());
        manager.addTimetableToFavorites(new TimetableSelection(from, to, line));
        // Adding the same selection twice stores it once.
        manager.addTimetableToFavorites(new TimetableSelection(from, to, line));

        List<TimetableSelection> read = manager.getAllFavoriteTimetables();
        assertEquals(1, read.size());
        assertEquals("Zentrum", read.get(0).getDepartureStation().getName());
        assertEquals("Liestal", read.get(0).getDepartureStation().getPlace());
        assertEquals("B1", read.get(0).getDestinationStation().getReferenceId());
        assertEquals(Color.RED, read.get(0).getLine().getBgColor());
        assertEquals("BLT", read.get(0).getLine().getAgency());
        assertEquals("tram", read.get(0).getLine().getType());
        // Matching uses departure reference, destination reference and line, so the reversed
        // direction is not a favourite.
        assertTrue(manager.isTimetableFavorite("A1", "B1", "10"));
        assertFalse(manager.isTimetableFavorite("B1", "A1", "10"));

        // A line whose model id is 0; of the two selections written below, only the normal one is
        // stored.
        Line noModel = new Line("11", "11", Color.RED, Color.WHITE, "BLT", "tram") {
            @Override
            public int getModelId() {
                return 0;
            }
        };
        manager.replaceAllFavoriteTimetables(new java.util.ArrayList<TimetableSelection>(java.util.Arrays.asList(
                new TimetableSelection(from, to, noModel), new TimetableSelection(from, to, line))));
        assertEquals(1, manager.getAllFavoriteTimetables().size());

        manager.removeTimetableFromFavorites("A1", "B1", "10");
        assertEquals(0, manager.getAllFavoriteTimetables().size());
        // Removing the last favourite leaves the file empty rather than deleted.
        assertEquals("", InternalStorage.readString("favorite_timetables.csv"));
    }

    @Test
    public void favouriteTimetableRowsWithoutModelOrCompleteGroupAreDropped() {
        // A group is three rows, departure station, destination station and line, each prefixed by
        // a model id. Only the complete group with model id 1 survives. The copy whose first row
        // starts with 0 is dropped, and so are the two trailing rows without a line row.
        String group = "1;A1;Zentrum;Liestal\n1;B1;Bahnhof;Basel\n1;10;10;-65536;-1;BLT;tram\n";
        InternalStorage.writeString("favorite_timetables.csv",
                group.replaceFirst("^1", "0") + group + "1;A1;Zentrum;Liestal\n1;B1;Bahnhof;Basel\n");
        List<TimetableSelection> read = FavoriteTimetablesManager.getInstance().getAllFavoriteTimetables();
        assertEquals(1, read.size());
        assertEquals("A1", read.get(0).getDepartureStation().getReferenceId());
    }
}
