package com.evvaria.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvaria.android.TestNetwork;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.list.ListItemWithImage;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a user does on the app's screens: taps a drawer entry, a list row or a menu item, and opens
 * the screen an intent names.
 */
public final class UiJobs {

    private UiJobs() {
    }

    /** Installs the bundled network, with the replacement server up, and opens the home screen. */
    public static HomeActivity homeWithNetwork() throws Exception {
        TestNetwork.useCurrentApp();
        TestNetwork.startServer();
        TestNetwork.installBundledNetwork();
        return home();
    }

    /** The home screen; what it starts by itself (onboarding) is dropped. */
    public static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // not under test
        }
        return home;
    }

    public static void tapDrawer(HomeActivity home, int titleId) {
        ListView drawer = home.getDrawerList();
        int position = drawerPosition(home, titleId);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    /** The position of the drawer entry with the given title. */
    public static int drawerPosition(HomeActivity home, int titleId) {
        int position = 0;
        while (!home.getString(titleId).equals(((ListItemWithImage) home.getDrawerList().getItemAtPosition(position)).getTitle())) {
            position++;
        }
        return position;
    }

    /** The texts of each row of the list, the row's visible texts joined by "|". */
    public static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(adapter.getView(i, null, list), row);
            rows.add(row.length() > 0 ? row.substring(1) : "");
        }
        return rows;
    }

    /** Taps the first row whose texts contain the given text. */
    public static void tapRow(AbsListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows);
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append('|').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The activity's options menu as it would show it now. */
    public static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps a menu item, which must be shown. */
    public static void tapMenu(Activity activity, int itemId) {
        MenuItem item = menu(activity).findItem(itemId);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Opens the screen the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        return (T) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Types the text into the search view of the menu item. */
    public static void search(MenuBuilder menu, int itemId, String text) {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(itemId));
        searchView.setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits until the list shows these rows (background work posts them), then checks them. */
    public static void assertRows(AbsListView list, String... expected) throws Exception {
        TestNetwork.waitFor(() -> rows(list).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), rows(list));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
