/*
 * Robolectric checks of the core helpers: time conversion and formatting, translation lookup,
 * accent-insensitive station search, URL resolution, Swiss grid coordinates and distances,
 * choosing the better location fix, integer list parsing and Luhn check digits. setUp pins the
 * default zone to a fixed +02:00 offset and reloads the TimeUtils offset. This lets the `local`
 * helper build the same instants the code under test sees. tearDown restores the zone and the
 * 24-hour device setting, because one test switches the format to 12 hours.
 */
package com.evvaria.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.provider.Settings;

import com.evvaria.android.App;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.service.StationSearchService;
import com.evvaria.android.station.model.Station;
import com.evvaria.android.util.LuhnChecksum;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    /**
     * JVM default zone from before the test, put back in tearDown so other tests run in their
     * usual zone.
     */
    private TimeZone defaultZone;

    @Before
    public void setUp() {
        defaultZone = TimeZone.getDefault();
        // A fixed GMT+02:00 offset has no daylight saving, so every day in May has exactly the +2
        // hours that `local` uses.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        // Called after setDefault so TimeUtils reads the zone just set.
        TimeUtils.loadTimeZoneOffset();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
        TimeUtils.loadTimeZoneOffset();
        // The 12-hour test changes this system setting, and it persists in the app's content
        // resolver. Writing "24" and reloading keeps later tests on the 24-hour format.
        Settings.System.putString(App.getInstance().getContentResolver(), Settings.System.TIME_12_24, "24");
        TimeUtils.loadTimeFormat(App.getInstance());
    }

    /**
     * Epoch millis of the given day of May 2024 at the given wall-clock time in +02:00, matching
     * the default zone set in setUp.
     */
    private static long local(int day, int hour, int minute, int second) {
        return ZonedDateTime.of(2024, 5, day, hour, minute, second, 0, ZoneOffset.ofHours(2)).toInstant().toEpochMilli();
    }

    @Test
    public void timesAreSecondsSinceLocalMidnight() {
        long morning = local(1, 8, 15, 30);
        assertEquals(local(1, 0, 0, 0), TimeUtils.onlyDate(morning));
        // 8 h 15 min 30 s = 28800 + 900 + 30 = 29730 seconds after local midnight.
        assertEquals(29730, TimeUtils.getSecondsSinceMidnightFromTimestamp(morning));
        assertEquals(8, TimeUtils.getHour(morning));
        // Only the 30 seconds, that is 30000 ms, are dropped; the minute stays.
        assertEquals(morning - 30000, TimeUtils.getTimeWithoutSeconds(morning));
        assertEquals("01.05.2024", TimeUtils.formatDate(morning));

        // 01:00 local is still the previous day in UTC
        long night = local(2, 1, 0, 0);
        // Even though this instant is 23:00 UTC on 1 May, the day is cut at local midnight of 2
        // May.
        assertEquals(local(2, 0, 0, 0), TimeUtils.onlyDate(night));
        assertEquals(3600, TimeUtils.getSecondsSinceMidnightFromTimestamp(night));

        long today = TimeUtils.onlyDate(System.currentTimeMillis());
        // 29730 s is 29,730,000 ms added to today's local midnight.
        assertEquals(today + 29730000L, TimeUtils.getTimestampFromSecondsSinceMidnight(29730));
        // 90000 s is more than the 86400 s of a day, and the result is not wrapped: it lands 25
        // hours after today's midnight, in the next day.
        assertEquals(today + 90000000L, TimeUtils.getTimestampFromSecondsSinceMidnight(90000));
        int tillNextMinute = TimeUtils.getSecondsTillNextMinute();
        assertTrue(tillNextMinute >= 0 && tillNextMinute < 60);
    }

    @Test
    public void timesFormatAbsoluteInTheDeviceFormatOrRelativeInMinutes() {
        assertEquals("08:15", TimeUtils.formatTime(29730, false));
        // For display, 87000 s wraps past midnight: 87000 - 86400 = 600 s, shown as 00:10.
        assertEquals("00:10", TimeUtils.formatTime(87000, false));

        Settings.System.putString(App.getInstance().getContentResolver(), Settings.System.TIME_12_24, "12");
        // Changing the setting has no effect until loadTimeFormat reads it again.
        TimeUtils.loadTimeFormat(App.getInstance());
        assertFalse(TimeUtils.is24hourFormat());
        assertEquals("8:15 AM", TimeUtils.formatTime(29730, false));
        assertEquals("12:10 AM", TimeUtils.formatTime(87000, false));
        // 47100 s = 13 h 5 min, shown as 1:05 PM.
        assertEquals("1:05 PM", TimeUtils.formatTime(47100, false));

        int now = TimeUtils.getCurrentTimeInSecondsSinceMidnight();
        // In relative mode the time is minutes from now: 330 s ahead is 5.5 min, shown as 5', so
        // the partial minute is dropped. A time 600 s in the past shows as 0', never negative.
        assertEquals("5'", TimeUtils.formatTime(now + 330, true));
        assertEquals("0'", TimeUtils.formatTime(now - 600, true));
    }

    @Test
    public void translationsFallBackOnlyWhenAsked() {
        Map<String, String> texts = new HashMap<>();
        texts.put("de", "Hallo");
        texts.put("en", "Hello");
        assertEquals("Hello", TextUtils.getTranslated(texts, "en", false));
        texts.remove("en");
        // Without the fallback flag a missing language yields null; with it, the remaining "de"
        // text is returned. A null map gives null either way.
        assertNull(TextUtils.getTranslated(texts, "en", false));
        assertEquals("Hallo", TextUtils.getTranslated(texts, "en", true));
        assertNull(TextUtils.getTranslated(null, "de", true));
    }

    @Test
    public void stationSearchIgnoresAccents() {
        List<StationListItem> stations = Arrays.<StationListItem>asList(
                new Station("1", null, "HB", "Zürich", null, 47.37, 8.54),
                new Station("2", null, "Gare", "Genève", null, 46.21, 6.14));
        // Diacritics are stripped, and null becomes an empty string rather than null.
        assertEquals("Zurich Geneve", TextUtils.romanize("Zürich Genève"));
        assertEquals("", TextUtils.romanize(null));
        // A lowercase, unaccented query with a comma still finds station 1, Zürich HB, and only
        // that station.
        List<? extends StationListItem> found = new StationSearchService().searchStations(stations, "zurich, hb");
        assertEquals(1, found.size());
        assertEquals("1", found.get(0).getReferenceId());
        // An accented query also finds the accented city.
        assertEquals(1, new StationSearchService().searchStations(stations, "Genève").size());
    }

    @Test
    public void urlsResolveAgainstTheirBase() {
        // A relative path resolves under a base that ends in a slash; an absolute URL replaces the
        // base entirely.
        assertEquals("http://127.0.0.1:8089/rt/trips/12",
                UrlUtils.constructUrl("http://127.0.0.1:8089/rt/", "trips/12").toString());
        assertEquals("http://127.0.0.1:8089/other",
                UrlUtils.constructUrl("http://127.0.0.1:8089/rt/", "http://127.0.0.1:8089/other").toString());
        // A null or empty path, a null base, or a base that is not a URL all give null instead of
        // throwing.
        assertNull(UrlUtils.constructUrl("http://127.0.0.1:8089/rt/", null));
        assertNull(UrlUtils.constructUrl("http://127.0.0.1:8089/rt/", ""));
        assertNull(UrlUtils.constructUrl(null, "trips/12"));
        assertNull(UrlUtils.constructUrl("no-url", "trips/12"));
    }

    @Test
    public void swissCoordinatesConvertBothWays() {
        double[] bern = LocationUtils.wgs84ToCh1903(46.95108, 7.43864);
        // The first element lies within 2 m of 200000 and the second within 2 m of 600000.
        assertEquals(200000, bern[0], 2);
        assertEquals(600000, bern[1], 2);
        // Converting back lands within 1e-4 degrees of the starting point.
        double[] back = LocationUtils.ch1903ToWgs84(bern[0], bern[1]);
        assertEquals(46.95108, back[0], 1e-4);
        assertEquals(7.43864, back[1], 1e-4);

        // A 3-4-5 triangle: points 3 and 4 units apart on the two axes are 5 apart, returned as an
        // int.
        assertEquals(5, LocationUtils.calculateDistanceCh1903(0, 0, 3, 4));
        int metres = LocationUtils.calculateDistanceWgs84(7.5, 47.50, 7.5, 47.51);
        // A 0.01 degree step in the second coordinate gives a distance between 1100 and 1120 m.
        assertTrue(metres > 1100 && metres < 1120);
        double[] mid = LocationUtils.midPoint(0, 0, 0, 10);
        assertEquals(0, mid[0], 1e-9);
        assertEquals(5, mid[1], 1e-9);
    }

    @Test
    public void betterLocationWeighsAgeAccuracyAndProvider() {
        Location current = location("gps", 100000, 50);
        // Any fix beats no fix, and a null candidate never wins.
        assertTrue(LocationUtils.isBetterLocation(current, null));
        assertFalse(LocationUtils.isBetterLocation(null, current));
        // A fix 180000 ms (3 minutes) newer wins even at 900 m accuracy; one 3 minutes older loses
        // even at 5 m.
        assertTrue(LocationUtils.isBetterLocation(location("network", 100000 + 180000, 900), current));
        assertFalse(LocationUtils.isBetterLocation(location("gps", 100000 - 180000, 5), current));
        // At the same time, a more accurate fix (10 m against 50 m) wins despite coming from
        // another provider.
        assertTrue(LocationUtils.isBetterLocation(location("network", 100000, 10), current));
        // 10 s newer and 100 m less accurate wins only from the same provider. At 250 m less
        // accurate it loses even from the same provider.
        assertTrue(LocationUtils.isBetterLocation(location("gps", 110000, 150), current));
        assertFalse(LocationUtils.isBetterLocation(location("network", 110000, 150), current));
        assertFalse(LocationUtils.isBetterLocation(location("gps", 110000, 300), current));
    }

    /**
     * Builds a fix from the named provider with the given fix time in ms and accuracy in metres.
     */
    private static Location location(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void integerListsAndCheckDigits() {
        // Values keep their order; a single value gives a one-element array, and an empty string
        // gives an empty array.
        assertArrayEquals(new int[] {360, 420, 1439}, ArrayUtils.splitIntegersString("360,420,1439"));
        assertArrayEquals(new int[] {5}, ArrayUtils.splitIntegersString("5"));
        assertArrayEquals(new int[0], ArrayUtils.splitIntegersString(""));

        // The check digit is appended after a hyphen: "7992739871" gets 3 and "0" gets 0. A
        // non-digit character throws NumberFormatException.
        assertEquals("7992739871-3", LuhnChecksum.generateDigit("7992739871"));
        assertEquals("0-0", LuhnChecksum.generateDigit("0"));
        assertThrows(NumberFormatException.class, () -> LuhnChecksum.generateDigit("12a4"));
    }
}
