/*
 * Base list fragment for station lists. Subclasses supply the rows through loadItems, and every
 * onStart loads and shows them. showItems picks the rows to show and chooses a plain adapter or
 * one with letter headings. It also turns fast scroll and a station-count footer on or off, then
 * installs the adapter. Tapping a station opens its departures screen, with the station's fields
 * and its schedule URL passed as extras. Lists of more than 30 stations get letter sections and
 * fast scroll, and search results are cut to 300 rows.
 */
package com.evvaria.android.ui.stations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.Lists;
import com.evvaria.android.R;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.network.model.Schedule;
import com.evvaria.android.ui.base.ArrayAdapter;
import com.evvaria.android.ui.list.IListAdapter;
import com.evvaria.android.ui.list.SeparatedListAdapter;
import com.evvaria.android.ui.stations.departure.DeparturesActivity;
import com.evvaria.android.ui.stations.search.StationsSearchFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractStationsFragment extends AbstractScheduleFragment {
        
        private static final String LOG_TAG = "AbstractStationsF"; // maxlen: 23
        
        /**
         * The cap applies only when this fragment is a StationsSearchFragment.
         */
        private static final int MAX_ITEMS_TO_SHOW = 300;
	
	private TextView counterTextView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The footer view is created once per fragment and reused on every later onStart.
                counterTextView = createCounterView();
        }

        @Override
        public void onStart() {
                super.onStart();
                // Reloads each time the fragment starts. If loadItems returns null, the current
                // list stays as it is.
                loadAndShowItems();
        }
        
        @Override
        public String getLogTag() {
                return LOG_TAG;
        }

        private void loadAndShowItems() {
                final StationListItem[] items = loadItems();
                if (items != null) {
                        showItems(items);
                }
        }
        
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                setEmptyText(getString(R.string.empty));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
                final ListAdapter parent = l.getAdapter();
                final StationListItem item =  (StationListItem) parent.getItem(position);
                final Schedule schedule = (Schedule) item.getSchedule();
                final int stationId = item.getId();
                final String stationReferenceId = item.getReferenceId();
                final String stationName = item.getTitle();
                final String stationCity = item.getSubtitle();
                final int nearbyStationsRadius = item.getNearbyStationRadius();
                final boolean hasCompleteSchedule = item.hasCompleteSchedule();
                final Intent intent = new Intent(getActivity(), DeparturesActivity.class);
                // The schedules extra uses the key that AbstractScheduleActivity reads, here
                // holding just this station's schedule URL.
                intent.putExtra("evvaria.schedules", Lists.newArrayList(schedule.getUrl()));
                intent.putExtra("evvaria.stationId", stationId);
                intent.putExtra("evvaria.stationReferenceId", stationReferenceId);
                intent.putExtra("evvaria.stationName", stationName);
                intent.putExtra("evvaria.stationCity", stationCity);
                intent.putExtra("evvaria.nearbyStationRadius", nearbyStationsRadius);
                intent.putExtra("evvaria.stationHasCompleteSchedule", hasCompleteSchedule);
                startActivity(intent);
                
                FlurryAgent.logEvent("Station clicked");
        }

        public void showItems(final StationListItem[] items) {
                // Once the view has been destroyed, nothing is changed.
                if (isViewDestroyed()) {
                        return;
                }
                final Activity activity = getActivity();
                final StationListItem[] itemsToShow;
                if (this instanceof StationsSearchFragment) {
	                // For example, 450 search results show the first 300 rows. The counter still
	                // reads 450 because it is given items.length.
	                if (items.length > MAX_ITEMS_TO_SHOW) {
	                	itemsToShow = Arrays.copyOf(items, MAX_ITEMS_TO_SHOW);
	        	} else {
	        		itemsToShow = items;
	        	}
        	} else {
        		itemsToShow = items;
        	}
                final boolean shouldEnableFastScroll = getShouldEnableFastScroll(itemsToShow);
                // Letter sections depend on the full array length, while fast scroll depends on
                // the number of rows actually shown.
                final boolean shouldAddLetterSections = getShouldAddLetterSections(items);
                final ListAdapter listAdapter = getListAdapter(activity, itemsToShow, shouldAddLetterSections);
                final ListView listView = getListView();
                setCounterViewText(items.length);
                if (shouldEnableFastScroll) {
                        listView.setFastScrollEnabled(true);
                        // The footer appears only with fast scroll and is not selectable. An
                        // earlier start may have added it already.
                        listView.removeFooterView(counterTextView);
                        listView.addFooterView(counterTextView, null, false);
                } else {
                        listView.setFastScrollEnabled(false);
                        listView.removeFooterView(counterTextView);
                }
                setListAdapter(listAdapter);
        }

        /**
         * Without sections, a station adapter holds the items directly. With sections, the items
         * and their headings are passed as one mixed array to SeparatedListAdapter, which wraps a
         * station adapter built with no items.
         */
        public static ListAdapter getListAdapter(Activity activity, StationListItem[] items, boolean shouldAddLetterSections) {
                final ListAdapter listAdapter;
                if (!shouldAddLetterSections) {
                        listAdapter = new StationListItemAdapter(activity, items, R.layout.list_item_with_image_right_and_subtitle);
                } else {
                        final Object[] navItems = addLetterSections(items);
                        final ListAdapter stationAdapter = new StationListItemAdapter(activity, R.layout.list_item_with_image_right_and_subtitle);
                        listAdapter = new SeparatedListAdapter(activity, R.layout.list_item, navItems, (IListAdapter) stationAdapter);
                }
                return listAdapter;
        }
        
        public void notifyDataSetChanged() {
                final ArrayAdapter listAdapter = (ArrayAdapter) getListAdapter();
                if (listAdapter != null) {
                       listAdapter.notifyDataSetChanged();            	
                }
        }

        public static Object[] addLetterSections(ListItem[] navigationItems) {
                // Starting from the NUL character makes the first item open a section. For
                // example, titles "apple", "Avenue", "bus" give ["A", apple, Avenue, "B", bus].
                // Headings repeat if the input is not sorted by first letter.
                char startLetter = '\0'; // character represented by 0x0000
                final List<Object> navItems = new ArrayList<Object>();
                for (final ListItem item : navigationItems) {
                        // Each title must be non-null and non-empty. Upper-casing the first letter
                        // puts "apple" and "Avenue" in the same section.
                        final char letter = Character.toUpperCase(item.getTitle().charAt(0));
                        if (letter != startLetter) {
                                startLetter = letter;
                                navItems.add(String.valueOf(letter));
                        }
                        navItems.add(item);
                }
                return navItems.toArray();
        }
                
	private TextView createCounterView() {
                TextView counterTextView = new TextView(getActivity());
                counterTextView.setTextAppearance(getActivity(), R.style.list_item_footer_title);
                counterTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // setPadding takes raw pixels, so this spacing does not scale with screen density.
                counterTextView.setPadding(4, 15, 4, 20);
                return counterTextView;
        }

        private void setCounterViewText(int count) {
                counterTextView.setText(count + " " +getString(R.string.stations));
        }
        
        public abstract StationListItem[] loadItems();

        public boolean getShouldAddLetterSections(StationListItem[] items) {
                // For example, 30 items give a plain list and 31 turn on sections;
                // getShouldEnableFastScroll uses the same threshold.
                return items.length > 30;
        }

        public boolean getShouldEnableFastScroll(StationListItem[] items) {
                return items.length > 30;
        }
}
