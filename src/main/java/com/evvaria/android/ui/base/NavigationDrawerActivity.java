/*
 * Hosts a navigation drawer and a content frame whose fragments are swapped by
 * showFragmentInContent, each under its simple class name as both tag and back-stack name. Drawer
 * clicks go through DrawerItemClickListener to selectItem(parent, position, true), which checks
 * the row and asks the subclass's selectItem(parent, position) to switch content. Back-stack
 * changes flow the other way: onBackStackChanged asks the subclass for the visible fragment's
 * title and row and re-checks that row without switching. The options menu is kept in optionsMenu
 * and its visibility is recomputed in onPrepareOptionsMenu from the drawer state and the current
 * fragment type. Expanding the search action pushes a StationsSearchFragment and locks the drawer;
 * collapsing it pops that fragment by name and unlocks the drawer. A layout without a DrawerLayout
 * is handled by null checks, and no toggle is created in that case.
 */
package com.evvaria.android.ui.base;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.model.ListItem;
import com.evvaria.android.ui.AbstractStandardActivity;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.locateme.LocateMeFragment;
import com.evvaria.android.ui.recent.AbstractRecentFragment;
import com.evvaria.android.ui.recent.FavoritesFragment;
import com.evvaria.android.ui.recent.RecentFragment;
import com.evvaria.android.ui.recent.SortFavoritesListFragment;
import com.evvaria.android.ui.stations.search.StationSearchManager;
import com.evvaria.android.ui.stations.search.StationsSearchFragment;

import java.util.List;

public abstract class NavigationDrawerActivity extends AbstractStandardActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String LOG_TAG = "NavigationDrawerA";

    /**
     * Fills its list with a single "Not implemented yet." row; the adapter is built in onCreate
     * because it needs the host activity as its context.
     */
    public static class PlaceholderFragment extends LoggingListFragment {

        @Override
        public String getLogTag() {
            return "PlaceholderFragment";
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ListAdapter listAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                    android.R.id.text1, new String[] { "Not implemented yet." });
            setListAdapter(listAdapter);
        }
    }

    /**
     * Title of the current content; restored when the drawer closes and kept in step by the
     * setTitle override.
     */
    protected CharSequence mTitle;
    /**
     * Title shown while the drawer is open, taken from the activity title at creation.
     */
    private CharSequence mDrawerTitle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Kept so that code outside the drawer, such as the locate-me action, can simulate a row
     * click.
     */
    private AdapterView.OnItemClickListener mDrawerClickListener;

    /**
     * Null until onCreateOptionsMenu runs; onBackPressed and showOtherActionButtons skip their
     * menu work while it is null.
     */
    private Menu optionsMenu;

    /**
     * Receives query text from the SearchView and, once search is shown, holds the search fragment
     * to deliver results to.
     */
    private StationSearchManager stationSearchManager = new StationSearchManager();

    private SearchView searchView;

    private FragmentManager fragmentManager;

    /**
     * Method that gets the content list adapter for the navigation drawer
     * 
     * @return the navigation drawer content adapter
     */
    public abstract ListAdapter getListAdapter();

    /**
     * May return null for a fragment with no title; callers then leave the current title as it is.
     */
    protected abstract String getFragmentTitle(Fragment fragment);

    /**
     * Returns the drawer row of a fragment, or null when it has none; a null result stops both the
     * row check and the title change.
     */
    protected abstract Integer getFragmentPosition(Fragment fragment);

    /**
     * Performs the actual content switch for a drawer row; it is called only from the
     * three-argument selectItem when switchFragment is true.
     */
    protected abstract void selectItem(AdapterView<?> parent, int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        // Registered before any content is shown, so every later transaction updates the title,
        // the checked row and the menu.
        fragmentManager.addOnBackStackChangedListener(this);

        setContentView(R.layout.activity_home);

        mTitle = mDrawerTitle = getTitle();
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        assert (mDrawerList != null);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Set the adapter for the list view
        mDrawerList.setAdapter(getListAdapter());
        // Single choice mode makes setItemChecked mark exactly one row, which the selection logic
        // relies on.
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Set the list's click listener
        mDrawerClickListener = new DrawerItemClickListener();
        mDrawerList.setOnItemClickListener(mDrawerClickListener);

        final ActionBar actionBar = getSupportActionBar();
        // set the navigation logo on the action bar
        actionBar.setLogo(R.drawable.action_bar_logo);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        // Without a drawer_layout view, no toggle is created and the home button is not shown as
        // up.
        if (mDrawerLayout != null) {

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // enable ActionBar app icon to behave as action to toggle nav drawer
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
            mDrawerLayout, /* DrawerLayout object */
            R.string.drawer_open, /* "open drawer" description for accessibility */
            R.string.drawer_close /* "close drawer" description for accessibility */
            ) {
                @Override
                public void onDrawerClosed(View view) {
                    // setTitle also stores mTitle, which keeps the content title current after the
                    // drawer closes.
                    setTitle(mTitle);
                    invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Sets the action bar directly rather than through setTitle, so mTitle is not
                    // overwritten and can be restored on close.
                    actionBar.setTitle(mDrawerTitle);
                    invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

    }

    @Override
    public void onBackPressed() {
        Log.i(LOG_TAG, "onBackPressed()");

        // if navigation drawer is opened, we close it
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawers();

        } else {
            if (optionsMenu != null) {
                int size = optionsMenu.size();
                for (int i = 0; i < size; i++) {
                    MenuItem menuItem = optionsMenu.getItem(i);
                    if (menuItem.getItemId() == R.id.action_search && menuItem.isActionViewExpanded()) {
                        // Collapsing fires onMenuItemActionCollapse, whose hideSearch already pops
                        // the search fragment, so returning here keeps a second entry from being
                        // popped.
                        menuItem.collapseActionView();
                        return;
                    }
                }
            }

            int count = fragmentManager.getBackStackEntryCount();
            Log.i(LOG_TAG, "back stack count = " + count);
            // With a single entry, popping would undo the transaction that put the first content
            // in place and leave the frame empty, so the activity finishes instead.
            if (count == 1) {
                finish();
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);

        optionsMenu = menu;

        // Fragments may exist before the menu is created, so AbstractRecentFragment instances are
        // handed the menu here; getFragments can return null.
        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {

                if (fragment instanceof AbstractRecentFragment) {
                    AbstractRecentFragment recentFragment = (AbstractRecentFragment) fragment;
                    recentFragment.setMenu(menu);
                }
            }
        }

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // Relies on the search item in menu_main declaring a SearchView as its action view.
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(stationSearchManager);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Ties the search item's expand and collapse to showSearch and hideSearch, so back
        // presses, home clicks and the action button all share one path.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                showSearch();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                hideSearch();
                return true;
            }
        });

        searchView.setQueryHint(getString(R.string.search_station));

        // Recolors every text view inside the SearchView, including its query field, to the action
        // bar text color.
        changeColorOfSearchViewText(searchView,
                App.getInstance().getResources().getColor(R.color.actionbar_text));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(LOG_TAG, "onPrepareOptionsMenu()");

        MenuItem menuItemSearch = menu.findItem(R.id.action_search);

        // While search is expanded, the visibility rules below are skipped so the other items stay
        // hidden as showOtherActionButtons left them.
        if (menuItemSearch.isActionViewExpanded()) {
            return super.onPrepareOptionsMenu(menu);
        }

        boolean drawerOpen = false;
        if (mDrawerLayout != null) {
            drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        }

        // Items are hidden first and then shown by state: with the drawer open these four stay
        // hidden; with it closed on a FavoritesFragment that is an AbstractRecentFragment, search,
        // locate-me, clear and sort are shown.
        menuItemSearch.setVisible(false);
        menu.findItem(R.id.action_clear_recent).setVisible(false);
        menu.findItem(R.id.action_locate_me).setVisible(false);
        menu.findItem(R.id.action_sort_recent).setVisible(false);

        if (!drawerOpen) {
            menuItemSearch.setVisible(true);
            menu.findItem(R.id.action_locate_me).setVisible(true);

            Fragment fragment = getCurrentFragment();
            if (fragment != null && !(fragment instanceof LocateMeFragment)) {
                // Show actions if not on LocateMeFragment
                if (fragment instanceof AbstractRecentFragment) {
                    menu.findItem(R.id.action_clear_recent).setVisible(true);
                    if (fragment instanceof FavoritesFragment) {
                        menu.findItem(R.id.action_sort_recent).setVisible(true);
                    }
                } else if (fragment instanceof SortFavoritesListFragment) {
                    // The sort screen replaces search and locate-me with the accept and discard
                    // actions.
                    menu.findItem(R.id.action_locate_me).setVisible(false);
                    menu.findItem(R.id.action_search).setVisible(false);
                    menu.findItem(R.id.menu_main_opt_discard_recent).setVisible(true);
                    menu.findItem(R.id.menu_main_opt_accept_recent).setVisible(true);
                }
            }

        }
        Log.i(LOG_TAG, "onPrepareOptionsMenu()");

        return super.onPrepareOptionsMenu(menu);
    }

    private void showSearch() {
        Log.i(LOG_TAG, "showSearch()");
        ActionBar actionBar = getSupportActionBar();
        // The logo is hidden while searching; hideSearch turns it back on.
        actionBar.setDisplayUseLogoEnabled(false);

        // lookup all the stations we have in memory
        stationSearchManager.loadAllStations();

        showOtherActionButtons(false);
        if (mDrawerLayout != null) {
            // Locked closed so the drawer cannot open over search results; hideSearch unlocks it.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // The menu rebuilt by onBackStackChanged expands its search item again: the search shown stays
        if (!(getCurrentFragment() instanceof StationsSearchFragment)) {
            StationsSearchFragment stationsFragment = StationsSearchFragment.newInstance();
            // The manager needs the fragment before any query text arrives, so it can pass results
            // to it.
            stationSearchManager.setStationsFragment(stationsFragment);

            showFragmentInContent(stationsFragment);
        }
    }

    private void hideSearch() {
        Log.i(LOG_TAG, "hideSearch()");
        // Pops the search fragment and any entries above it, using the back-stack name given by
        // showFragmentInContent.
        fragmentManager.popBackStack(StationsSearchFragment.class.getSimpleName(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
    }

    private void showOtherActionButtons(boolean show) {
        // get main menu of action bar
        if (optionsMenu != null) {
            int size = optionsMenu.size();
            for (int i = 0; i < size; i++) {
                MenuItem menuItem = optionsMenu.getItem(i);
                // The search item is left alone because its expanded action view must stay
                // visible.
                if (menuItem.getItemId() != R.id.action_search) {
                    menuItem.setVisible(show);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a drawer, the toggle consumes the home click to open or close it; without one,
        // android.R.id.home reaches the switch and ends search.
        if (mDrawerLayout != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action buttons
        Fragment fragment = getCurrentFragment();

        switch (item.getItemId()) {
        case android.R.id.home:
            hideSearch();
            return true;

        case R.id.action_search:
            // Consumed here because expansion is handled by the action view listener.
            return true;

        case R.id.action_locate_me:
            // if we're at home already, start the locate me process
            // otherwise
            // select the first item from the list - which is also the 'home' item
            if (fragment instanceof LocateMeFragment) {
                LocateMeFragment locateMeFragment = (LocateMeFragment) fragment;
                locateMeFragment.startLocateMe();
            } else {
                // Simulates a click on row 0 with a null view, so it runs the same path as a real
                // drawer tap.
                getDrawerClickListener().onItemClick(getDrawerList(), null, 0, 0);
            }
            break;

        case R.id.action_clear_recent:
            if (fragment instanceof FavoritesFragment) {
                FavoritesFragment favoritesFragment = (FavoritesFragment) fragment;
                favoritesFragment.clearRecent();
            } else if (fragment instanceof RecentFragment) {
                RecentFragment recentFragment = (RecentFragment) fragment;
                recentFragment.clearRecent();
            }
            break;
        case R.id.action_sort_recent:
            if (fragment instanceof FavoritesFragment) {
                SortFavoritesListFragment sortFavoritesListFragment = new SortFavoritesListFragment();
                // Added to the back stack so that accept or discard can pop back to the favorites
                // list.
                showFragmentInContent(sortFavoritesListFragment, true);
            }
            break;
        case R.id.menu_main_opt_accept_recent:
            if (fragment instanceof FavoritesFragment) {
                FavoritesFragment favoritesFragment = (FavoritesFragment) fragment;
                favoritesFragment.runAnimations();
            } else if (fragment instanceof RecentFragment) {
                RecentFragment recentFragment = (RecentFragment) fragment;
                recentFragment.runAnimations();
            } else if (fragment instanceof SortFavoritesListFragment) {
                SortFavoritesListFragment sortFavoritesListFragment = (SortFavoritesListFragment) fragment;
                // Saves before popping, so the sort order is stored while the sort fragment is
                // still current.
                sortFavoritesListFragment.save();
                fragmentManager.popBackStack();
            }
            break;
        case R.id.menu_main_opt_discard_recent:
            if (fragment instanceof FavoritesFragment) {
                FavoritesFragment favoritesFragment = (FavoritesFragment) fragment;
                favoritesFragment.clearEditMode();
            } else if (fragment instanceof RecentFragment) {
                RecentFragment recentFragment = (RecentFragment) fragment;
                recentFragment.clearEditMode();
            } else if (fragment instanceof SortFavoritesListFragment) {
                fragmentManager.popBackStack();
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(LOG_TAG, "drawer.onItemClick(" + position + ", " + id + ")");
            selectItem(parent, position, true);
        }
    }

    /** Swaps fragments in the main content view */
    protected void selectItem(AdapterView<?> parent, int newPosition, boolean switchFragment) {
        Log.d(LOG_TAG, "selectItem(" + newPosition + ", " + switchFragment + ")");
        // Starts as the row position and becomes the ListItem id when a list is given; for
        // example, row 2 may carry an item id that equals HomeActivity.ABOUT_ID.
        int id = newPosition;
        if (parent != null) {
            ListItem item = (ListItem) parent.getItemAtPosition(newPosition);
            id = item.getId();
        }
        int currentPosition = parent.getSelectedItemPosition();
        // Selecting the row that is already selected switches nothing and only closes the drawer.
        if (newPosition != currentPosition) {
            // For the about item its own row is not checked. The row of the current fragment is
            // checked instead, when that fragment has one.
            if (id != HomeActivity.ABOUT_ID) {
                mDrawerList.setItemChecked(newPosition, true);
            } else {
                Integer fragmentPosition = getFragmentPosition(getCurrentFragment());
                if (fragmentPosition != null) {
                    mDrawerList.setItemChecked(fragmentPosition, true);
                }
            }
            if (switchFragment) {
                // Dispatches to the abstract two-argument overload, which performs the content
                // change.
                selectItem(parent, newPosition);
            }
        } else {
            // if the selected item is the same with the one already in the list
            if (mDrawerLayout != null) {
                mDrawerLayout.closeDrawers();
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stores the title as well, so the drawer-close callback restores the latest content
        // title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerLayout != null) {
            // Synced after state restore so the drawer indicator matches whether the drawer is
            // open.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        if (mDrawerLayout != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    public ListView getDrawerList() {
        return mDrawerList;
    }

    public DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    public AdapterView.OnItemClickListener getDrawerClickListener() {
        return mDrawerClickListener;
    }

    @Override
    public void onBackStackChanged() {
        Log.d(LOG_TAG, "onBackStackChanged()");
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof StationsSearchFragment) {
            // don't change the title on the actionbar if the searchFragment is shown.
        } else {
            String fragmentTitle = getFragmentTitle(currentFragment);
            Integer position = getFragmentPosition(currentFragment);
            // A fragment without a title or row leaves the title and checked row unchanged, but
            // the menu is still rebuilt below.
            if (fragmentTitle != null && position != null) {
                setTitle(fragmentTitle);
                Log.d(LOG_TAG, "onBackStackChanged(" + position + ")");
                // Passes false so the callback only re-checks the drawer row and does not trigger
                // another content transaction.
                selectItem(getDrawerList(), position, false);
            }
            // Forces onPrepareOptionsMenu to recompute item visibility for the new current
            // fragment.
            invalidateOptionsMenu();
        }
    }

    /**
     * Get the current fragment
     * @return the current fragment or null if no current fragment found
     */
    protected Fragment getCurrentFragment() {
        Fragment fragment = null;
        // Walks the list from the end and keeps the first non-null visible fragment; for example,
        // [A visible, B hidden] yields A.
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            int size = fragments.size();
            // Throws IllegalArgumentException when the manager returns an empty list.
            Preconditions.checkArgument(size > 0);
            while (fragment == null && --size >= 0) {
                fragment = fragments.get(size);
                if (fragment !=null && !fragment.isVisible()) {
                    fragment = null;
                }
            }

            if (fragment != null) {
                Log.i(LOG_TAG, "Get current fragment = " + fragment.getClass().getSimpleName());
            } else {
                Log.i(LOG_TAG, "Get current fragment = null");
            }
        }
        return fragment;
    }

    protected void showFragmentInContent(Fragment fragment) {
        showFragmentInContent(fragment, true);
    }

    protected void showFragmentInContent(Fragment fragment, boolean isAddToBackStack) {
        // The title is set before the transaction, so it shows at once; onBackStackChanged may set
        // it again once the stack changes.
        String fragmentTitle = getFragmentTitle(fragment);
        if (fragmentTitle != null) {
            setTitle(fragmentTitle);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        String fragmentClassName = fragment.getClass().getSimpleName();
        try {
            // Popping any entry with the same name first keeps duplicates off the stack; for
            // example, with [Recent, Favorites], showing Recent again pops both and then adds a
            // new Recent.
            fragmentManager.popBackStack(fragmentClassName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException ise) {
            // The back stack is immutable when popBackStack(name) is called after onSaveInstanceState().
            Log.e(LOG_TAG, "Error popping the fragment with name " + fragmentClassName + " from the back stack", ise);
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The tag equals the back-stack name, which hideSearch and the pop above depend on.
        transaction.replace(R.id.content_frame, fragment, fragmentClassName);
        if (isAddToBackStack) {
            transaction.addToBackStack(fragmentClassName);
        }
        try {
            // A failing commit is only logged, and the fragment is then not shown.
            transaction.commit();
        } catch (RuntimeException re) {
            Log.e(LOG_TAG, "Error showing fragment", re);
        }
    }

    /**
     * Recursively sets the text color of all text views inside the given view group.
     *
     * @param viewGroup the view group to walk through
     * @param color the text color to set
     */
    private void changeColorOfSearchViewText(ViewGroup viewGroup, int color) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View nextChild = viewGroup.getChildAt(i);
            // EditText is a TextView subclass, so both branches apply the same color; any other
            // ViewGroup is walked recursively.
            if (nextChild instanceof EditText) {
                EditText editText = (EditText) nextChild;
                editText.setTextColor(color);

            } else if (nextChild instanceof TextView) {
                TextView textView = (TextView) nextChild;
                textView.setTextColor(color);

            } else if (nextChild instanceof ViewGroup) {
                changeColorOfSearchViewText((ViewGroup) nextChild, color);
            }
        }
    }

    /**
     * Returns null before onCreateOptionsMenu has run.
     */
    public Menu getMenu() {
        return optionsMenu;
    }
}
