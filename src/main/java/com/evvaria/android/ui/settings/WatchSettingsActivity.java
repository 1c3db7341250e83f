/*
 * Lets the user keep a list of stations to watch and turn WatchNotificationsService on or off with
 * a switch shown as the list header. The list comes from the app-wide watch notifications storage.
 * updateStationsListView rebuilds it into a new WatchSettingsListAdapter after every add, edit or
 * delete. New entries come back from the station search screen and edited ones from the time
 * interval screen, and onActivityResult writes both into that storage. Deleting works in an edit
 * mode driven by the options menu: rows are marked, then removed on accept or unmarked on discard.
 * The stored list and the switch state are saved in onPause.
 */
package com.evvaria.android.ui.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.model.ListItemDeletable;
import com.evvaria.android.model.StationListItem;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.list.EmptyListItem;
import com.evvaria.android.ui.stations.search.StationsSearchActivity;

import java.util.ArrayList;
import java.util.List;

    public class WatchSettingsActivity extends AbstractStandardActivity implements AdapterView.OnItemClickListener {

        // KEYS
        public static final String ENABLE_WATCH_NOTIFICATIONS = "enable_watch_notifications";
        /**
         * Extra keys used by the search and time interval screens: the entry travels as a
         * Serializable, and the position is the ListView row index, which counts the header row.
         */
        public static final String EXTRA_NOTIFICATION_LIST_ITEM = "notification_list_item";
        public static final String EXTRA_NOTIFICATION_LIST_ITEM_POSITION = "notification_list_item_pos";

        /**
         * These request codes tell the two child screens apart, but onActivityResult handles both
         * results the same way.
         */
        public static final int REQUEST_CODE_SELECT_STATION = 638;
        public static final int REQUEST_CODE_TIME_INTERVAL = 531;

        /** The menu. */
        private Menu optionsMenu;

        private SharedPreferences sharedPreferences;

        private ListView listView;
        /**
         * The switch's checked state decides whether the service runs and is the value saved to
         * preferences.
         */
        private CompoundButton enableWatchNotifications;
        private WatchSettingsListAdapter adapter;

       
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_list);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // predetermined list of stations to watch over
            listView = (ListView) findViewById(R.id.navigation_list);
            // override click on enabled check 
            View enableDisableViewContainer = getLayoutInflater().inflate(R.layout.activity_settings_watch_enable, listView, false);
            enableWatchNotifications = (CompoundButton) enableDisableViewContainer.findViewById(R.id.settingsWatchEnableSwitch);
            View enableDisableView = enableDisableViewContainer.findViewById(R.id.settingsWatchEnableDisableView);
            // Any tap on the header row is forwarded to the switch with performClick, so it
            // toggles and fires the checked-change listener just as a direct tap would.
            enableDisableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enableWatchNotifications.performClick();
                }
            });
            enableWatchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    startStopWatchService();
                }
            });
            // The listener is attached first, so restoring a saved true value changes the state
            // and starts the service. Restoring false leaves the unchecked switch as it is and
            // fires nothing.
            enableWatchNotifications.setChecked(sharedPreferences.getBoolean(ENABLE_WATCH_NOTIFICATIONS, false));
            // The header takes ListView position 0, so every station row's position is one above
            // its index in storage.
            listView.addHeaderView(enableDisableViewContainer, null, true); 
            listView.setOnItemClickListener(this);
            updateStationsListView();

            FlurryAgent.logEvent("Watch Settings view shown");
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // The menu is kept so that later calls can show or hide its items; refreshDeleteButton
            // and updateStationsListView skip this work until it is set.
            optionsMenu = menu;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_add_remove_list, menu);
            refreshDeleteButton();
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Runs each time the screen leaves the foreground. commit writes the preference
            // synchronously.
            App.getInstance().getWatchNotificationsStorage().save();
            sharedPreferences.edit().putBoolean(ENABLE_WATCH_NOTIFICATIONS, enableWatchNotifications.isChecked()).commit();
        }

        private void startStopWatchService() {
            if (enableWatchNotifications.isChecked()) {
                startService(new Intent(this, WatchNotificationsService.class));
            } else {
                stopService(new Intent(this, WatchNotificationsService.class));
            }
        }

        private void refreshDeleteButton() {
                // optionsMenu stays null until the options menu has been created.
                if (optionsMenu != null) {
                        final MenuItem deleteMenuItem = optionsMenu.findItem(R.id.menu_main_opt_delete);
                        // The delete action is offered only while at least one watch entry is
                        // stored.
                        if (!App.getInstance().getWatchNotificationsStorage().get().isEmpty()) {
                                deleteMenuItem.setVisible(true);
                        } else {
                                deleteMenuItem.setVisible(false);
                        }
                }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Add opens the station picker, delete enters edit mode, accept removes the marked
            // rows, and discard leaves edit mode without removing anything. Any other id goes to
            // the superclass.
            boolean ret = true;
            switch (item.getItemId()) {
                case R.id.menu_main_opt_add:
                    addFavoriteStation();
                    break;

                case R.id.menu_main_opt_delete:
                    deleteFavoriteStation();
                    break;

                case R.id.menu_main_opt_accept:
                    runAnimations();
                    break;

                case R.id.menu_main_opt_discard:
                    clearEditMode();
                    break;

                default:
                    ret = super.onOptionsItemSelected(item);
            }
            return ret;
        }

        private void updateStationsListView() {

            List<ListItemDeletable> items = new ArrayList<ListItemDeletable>();
            // Entries are copied into a new list in storage order, so adapter index i matches
            // storage index i; applyChanges relies on this.
            final List<NotificationListItem> stations = App.getInstance().getWatchNotificationsStorage().get();
            if (stations != null && stations.size() > 0) {
                for (int i = 0; i < stations.size(); i++) {
                    final NotificationListItem notificationListItem = stations.get(i);
                    items.add(notificationListItem);
                }
            }

            // Delete visibility is decided before the placeholder row is added, so a placeholder
            // alone never makes the delete action visible.
            if (optionsMenu != null) {
                final MenuItem deleteMenuItem = optionsMenu.findItem(R.id.menu_main_opt_delete);
                deleteMenuItem.setVisible(!items.isEmpty());
            }

            // When nothing is stored, the list shows one placeholder row with instructions instead
            // of staying empty.
            if (items.isEmpty()) {
                items.add(getEmptyListItem());
            }

            // A new adapter is built every time, so no edit-mode state carries over from the
            // previous adapter.
            adapter = new WatchSettingsListAdapter(this, items, R.layout.list_item_notification);
            listView.setAdapter(adapter);
        }

        private void addFavoriteStation() {
            final Intent intent = new Intent(this, StationsSearchActivity.class);
            // Marks the search screen as a picker for this screen. The schedule names go under the
            // key that AbstractScheduleActivity reads.
            intent.putExtra("select_favorite_watch_activity", true);
            final ArrayList<String> scheduleDbNames = App.getInstance().getScheduleManager().getAllSchedulesDbNames();
            intent.putExtra("evvaria.schedules", scheduleDbNames);
            // An entry with an empty station and a default interval is sent along. The chosen
            // entry comes back under the same key with no position, so onActivityResult appends
            // it.
            final NotificationListItem notificationListItem = new NotificationListItem(new StationListItem(0, null, null, null, null, 0, true, null, null,
                    Double.NaN, Double.NaN), new TimeIntervalModel());
            intent.putExtra(EXTRA_NOTIFICATION_LIST_ITEM, notificationListItem);
            startActivityForResult(intent, REQUEST_CODE_SELECT_STATION);
        }

        private void deleteFavoriteStation() {
            // Only enters edit mode; nothing is removed until the accept action.
            adapter.setEditMode(true);
            adapter.notifyDataSetChanged();
            showHideDeleteButtons(true);
        }
         
        /**
         * Needs the options menu to exist already. In edit mode only accept and discard are
         * visible. On leaving edit mode, delete is first made visible and then checked again 280
         * ms later through the list view's message queue.
         */
        private void showHideDeleteButtons(final boolean activeEditMode) {
            final MenuItem addMenuItem = optionsMenu.findItem(R.id.menu_main_opt_add);
            final MenuItem deleteMenuItem = optionsMenu.findItem(R.id.menu_main_opt_delete);
            final MenuItem acceptMenuItem = optionsMenu.findItem(R.id.menu_main_opt_accept);
            final MenuItem discardMenuItem = optionsMenu.findItem(R.id.menu_main_opt_discard);
            addMenuItem.setVisible(!activeEditMode);
            deleteMenuItem.setVisible(!activeEditMode);
            acceptMenuItem.setVisible(activeEditMode);
            discardMenuItem.setVisible(activeEditMode);
            if (!activeEditMode) {
                    listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    refreshDeleteButton();
                            }
                    }, 280);
            }
        }

        @Override
        public void onBackPressed() {
            // Marks and menu state are reset before the default back handling runs.
            if (adapter != null && adapter.getEditMode()) {
                clearEditMode();
            }
            super.onBackPressed();
        }

        private void runAnimations() {
            applyChanges();
        }

        private void applyChanges() {
            final List<NotificationListItem> stations = App.getInstance().getWatchNotificationsStorage().get();
            // Walks from the end so that removing index i does not shift indices still to be
            // visited. For example, with marks at 1 and 3, index 3 is removed first and index 1
            // still points at the right entry.
            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                final ListItemDeletable listItem = adapter.getItem(i);
                boolean itemSelected = listItem.isScheduledForDelete();
                if (itemSelected) {
                    stations.remove(i);
                }
            }
            updateStationsListView();
            clearEditMode();
        }

        private EmptyListItem getEmptyListItem() {
            String text = getString(R.string.no_notifications_defined) + "\n" + getString(R.string.press_the_plus_icon_to_define_notifications);
            return new EmptyListItem(text);
        }

        private void clearEditMode() {
            showHideDeleteButtons(false);
            adapter.setEditMode(false);
            // Clears both the adapter's selected ids and each row's mark, so the next edit session
            // starts with nothing marked.
            adapter.getSelectedIdsForDeletion().clear();
            clearItemsScheduledForDeletion();
            adapter.notifyDataSetChanged();
        }

        private void clearItemsScheduledForDeletion() {
            for (int i = 0; i < adapter.getCount(); i++) {
                ListItemDeletable listItemDeletable = adapter.getItem(i);
                listItemDeletable.setScheduledForDelete(false);
            }
        }

        @Override
        protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            if (resultCode == RESULT_OK && (requestCode == REQUEST_CODE_SELECT_STATION || requestCode == REQUEST_CODE_TIME_INTERVAL)) {
                // add or update notification
                final NotificationListItem notificationListItem = (NotificationListItem) data.getSerializableExtra(EXTRA_NOTIFICATION_LIST_ITEM);
                // A missing position gives -1, which means a new entry to append. Otherwise the
                // position counts the header row, so the stored index is position minus 1: tapping
                // the first station sends 1 and replaces index 0.
                final Integer position = data.getIntExtra(EXTRA_NOTIFICATION_LIST_ITEM_POSITION, -1);
                if (position != null && position >= 0) {
                    App.getInstance().getWatchNotificationsStorage().get().set(position - 1, notificationListItem);
                } else {
                    App.getInstance().getWatchNotificationsStorage().add(notificationListItem);
                }
                updateStationsListView();

                // refresh delete button after a short delay
                listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                refreshDeleteButton();
                        }
                }, 150);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            NotificationListItem notificationListItem = (NotificationListItem) parent.getItemAtPosition(position);
            // The placeholder row and the header row, whose item is null, open nothing.
            if (notificationListItem == null || notificationListItem instanceof EmptyListItem) {
                return;
            } else {
                // launch time interval UI
                final Intent intent = new Intent(this, TimeIntervalActivity.class);
                intent.putExtra(EXTRA_NOTIFICATION_LIST_ITEM, notificationListItem);
                // This is the raw ListView position, header included; it comes back unchanged with
                // the result.
                intent.putExtra(EXTRA_NOTIFICATION_LIST_ITEM_POSITION, position);
                startActivityForResult(intent, REQUEST_CODE_TIME_INTERVAL);
            }
        }

    }
