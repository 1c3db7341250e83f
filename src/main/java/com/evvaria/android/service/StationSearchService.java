/*
 * Filters station list items by free search text. The search text and each station's
 * place-plus-name string go through the same transform, and the text is split into words on
 * spaces. A station is kept only when every word occurs in its string, ignoring case.
 */
package com.evvaria.android.service;

import com.evvaria.android.core.TextUtils;
import com.evvaria.android.model.StationListItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class StationSearchService {

    /**
     * Whitespace-only or comma-only text returns the given list itself, not a copy. Otherwise a
     * new list keeps the matches in their input order. searchText must not be null.
     */
    public List<? extends StationListItem> searchStations(List<? extends StationListItem> stations, String searchText) {
        String searchTextTransformed = transformSearchText(searchText.trim());
        int textLength = searchTextTransformed.length();

        if (textLength > 0) {
            List<StationListItem> stationsFiltered = new ArrayList<>();
            // Runs of spaces yield empty words, and an empty word is contained in every string, so
            // such words never exclude a station.
            String[] searchWords = searchTextTransformed.split(" ");

            for (StationListItem station : stations) {
                if (stationMatchesSearchText(station, searchWords)) {
                    stationsFiltered.add(station);
                }
            }
            return stationsFiltered;
        } else {
            return stations;
        }
    }

    public static boolean stationMatchesSearchText(StationListItem station, String[] searchWords) {
        // Place and name are joined, so each search word may match either part.
        String stationName = (station.getPlace() + " " + station.getName());
        String stationNameTransformed = transformSearchText(stationName);
        return containsAllWords(stationNameTransformed, searchWords);
    }


    public static String transformSearchText(String text) {
        // search for station name with ASCII characters
        return TextUtils.romanize(text).replace(',', ' ');
    }

    private static boolean containsAllWords(String string, String[] words) {
        boolean all = true;
        for (String word : words) {
            // The loop keeps going after a miss; with zero words the result stays true and every
            // station matches.
            if (!StringUtils.containsIgnoreCase(string, word)) {
                all = false;
            }
        }
        return all;
    }

}
