/*
 * Connects a SearchView to a station list fragment with debounced filtering in the background. The
 * full station list is loaded once through the app dispatcher into stationsToSearch; each text
 * change cancels any pending search runnable and posts a new one on the Handler, 300 ms later for
 * non-empty text or at once for empty text. A run hands the list and text to the station search
 * service on the dispatcher and shows the matches only if that text is still the latest.
 * setStationsFragment must be called first, because onQueryTextChange does nothing without a
 * fragment.
 */
package com.evvaria.android.ui.stations.search;

import android.os.Handler;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.evvaria.android.App;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.ui.stations.AbstractStationsFragment;

import java.util.List;
import java.util.concurrent.Callable;

public class StationSearchManager implements SearchView.OnQueryTextListener, View.OnClickListener, SearchView.OnCloseListener {

    private static final String LOG_TAG = "StationSearchManager";

    private AbstractStationsFragment stationsFragment;
    /**
     * Binds to the Looper of the thread that builds the manager, so the manager has to be created
     * on a thread with a Looper, normally the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Null until the first load succeeds; a null value is also what triggers loading on a text
     * change or click.
     */
    private List<? extends StationListItem> stationsToSearch;
    private SearchTextRunnable searchRunnable = null;
    private String currentSearchText;

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String searchText) {

        if(null != getStationsFragment()) {
            // The list is loaded lazily on the first change; until it arrives a search run finds
            // no list and does nothing, and the load's onSuccess re-runs the latest text.
            if(null == stationsToSearch) {
                loadAllStations();
            }

            currentSearchText = searchText;
            if(null != searchRunnable) {
                handler.removeCallbacks(searchRunnable);
            }
            // Example: typing "Ber" and then "Bern" within 300 ms removes the "Ber" runnable, so
            // only "Bern" is searched.
            searchRunnable = new SearchTextRunnable(searchText);

            if(!TextUtils.isEmpty(searchText)) {
                handler.postDelayed(searchRunnable, 300);
            }
            else {
                // Clearing the field is applied without the debounce delay.
                handler.post(searchRunnable);
            }
        }
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public void onClick(View view) {
        if(null == stationsToSearch) {
            loadAllStations();
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    public void loadAllStations() {
        loadAllStations( new Callable<List<StationListItem>>() {

            @Override
            public List<StationListItem> call() throws Exception {
                return App.getInstance().getStationService().getAllStations();
            }
        });
    }

    /**
     * Subclasses call this with their own Callable; on success any typed text is searched again,
     * otherwise the whole list is shown. A failure is only logged, which leaves stationsToSearch
     * null so the next change or click loads again.
     */
    protected <T extends StationListItem> void loadAllStations(Callable<List<T>> listCallable) {
        App.getInstance().getDispatcher().execute(listCallable).resultTo(new FutureCallback<List<T>>() {
            @Override
            public void onSuccess(List<T> stations) {
                stationsToSearch = stations;
                if(!TextUtils.isEmpty(currentSearchText)) {
                    // Uses currentSearchText, the most recently typed text, rather than the text
                    // that was present when the load started.
                    searchRunnable = new SearchTextRunnable(currentSearchText);
                    handler.post(searchRunnable);
                }
                else {
                    showItems(stationsToSearch);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(LOG_TAG, "Error loading stations", throwable);
            }
        });
    }

    private class SearchTextRunnable implements Runnable {

        private final String searchText;
        public SearchTextRunnable(String searchText) {
            this.searchText = searchText;
        }

        @Override
        public void run() {
            startSearchTask(searchText);
        }
    }

    private void startSearchTask(final String searchText) {

        if(null != stationsToSearch) {
            App.getInstance().getDispatcher().execute(new Callable<List<? extends StationListItem>>() {
                @Override
                public List<? extends StationListItem> call() throws Exception {
                    long start = System.currentTimeMillis();
                    List<? extends StationListItem> result = null;
                    if(null != stationsToSearch) {
                        result = App.getInstance().getStationSearchService().searchStations(stationsToSearch, searchText);
                        // Timing and hit counts are logged only outside production builds.
                        if( !App.getInstance().isProduction()) {
                            Log.i(LOG_TAG, "Search '"+searchText+"' took: "+(System.currentTimeMillis()-start)
                                    + " ms, found " +result.size()+"/"+stationsToSearch.size());
                        }
                    }
                    return result;
                }
            }).resultTo(new FutureCallback<List<? extends StationListItem>>() {
                @Override
                public void onSuccess(List<? extends StationListItem> items) {
                    // Drops results of an older query: if the user typed more while this search
                    // ran, currentSearchText no longer equals searchText and the items are
                    // ignored; a null currentSearchText lets them through.
                    if((currentSearchText == null || currentSearchText.equals(searchText))
                            && null != items) {
                        showItems(items);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Log.e(LOG_TAG, "Error while searching items", throwable);
                }
            });
        }
    }

    private void showItems(List<? extends StationListItem> items) {
        AbstractStationsFragment fragment = getStationsFragment();
        if(null != fragment && null != items) {
            // The presized array is filled by toArray and passed on to the fragment.
            StationListItem[] arr = new StationListItem[items.size()];
            fragment.showItems(items.toArray(arr));
        }
    }

    public AbstractStationsFragment getStationsFragment() {
        return stationsFragment;
    }

    public void setStationsFragment(AbstractStationsFragment stationsFragment) {
        this.stationsFragment = stationsFragment;
    }
}
