/*
 * Filters an array of stations by search text and returns the matches sorted by title, then by
 * subtitle. The text is romanized, lower-cased and split on spaces. A station is kept only if
 * every word passes isMatch, which checks where each word starts in the romanized title and
 * subtitle. A null array yields an empty list.
 */
package com.evvaria.android.ui.stations;

import com.evvaria.android.core.TextUtils;
import com.evvaria.android.model.StationListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StationsSearch {
    public List<StationListItem> searchStations(final StationListItem[] stationItems, String searchedText) {
        List<StationListItem> searchedItems = new ArrayList<StationListItem>();

        if (stationItems != null) {
            String[] words = TextUtils.romanize(searchedText).toLowerCase().split(" ");
            for (StationListItem item : stationItems) {
                // Every word must match; the first word that fails stops the check for this
                // station.
                boolean match = true;
                for (String word : words) {
                    if (!isMatch(item, word)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    searchedItems.add(item);
                }
            }
        }

        Collections.sort(searchedItems, new Comparator<StationListItem>()
        {
            public int compare(StationListItem lhs, StationListItem rhs)
            {
                int result = lhs.getTitle().compareTo(rhs.getTitle());
                // String.valueOf turns a null subtitle into "null", so the tie-break never throws.
                // Titles must be non-null.
                return result != 0 ? result : String.valueOf(lhs.getSubtitle()).compareTo(String.valueOf(rhs.getSubtitle()));
            }
        });

        return searchedItems;
    }

    /**
     * A word matches when it starts the title or the subtitle, or starts any word after a space in
     * either. For a romanized title "berlin bahnhof", the word "bahn" matches through the " bahn"
     * check, while "ahn" does not.
     */
    private boolean isMatch(final StationListItem item, final String word) {
        boolean matches = true;
        final String itemTitle = item.getTitle();
        final String itemTitleWithoutUmlaut = TextUtils.romanize(itemTitle).toLowerCase();
        // The subtitle is romanized only when the title prefix check fails.
        if (!itemTitleWithoutUmlaut.startsWith(word)) {
            final String itemSubtitle = item.getSubtitle();
            final String itemSubtitleWithoutUmlaut = TextUtils.romanize(itemSubtitle).toLowerCase();
            if (!itemSubtitleWithoutUmlaut.startsWith(word)
                    && !itemTitleWithoutUmlaut.contains(" " + word)
                    && !itemSubtitleWithoutUmlaut.contains(" " + word)
            ) {
                matches = false;
            }
        }
        return matches;
    }
}
