/*
 * Before each test the bundled network is installed, onboarding is stored as seen so that home
 * opens directly, and the drawer's maps entry puts MapsFragment in the content frame. The tests
 * click the second adapter item and check, in turn, the ACTION_VIEW intent for a PDF content URI
 * together with the bytes the provider serves, the toast shown when no viewer resolves, and the
 * provider's null for a path that leaves the app data.
 */
package com.evvaria.android.ui.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.ui.UiJobs;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.list.ListItemWithSubtitle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import ch.blt.mobile.android.pdf.PdfMapProvider;

/**
 * Transit maps: the installed network's maps listed by the maps screen, handed to a PDF viewer
 * through the app's content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {

    private HomeActivity home;
    private ListView list;

    @Before
    public void openMapsScreen() throws Exception {
        TestNetwork.useCurrentApp();
        TestNetwork.installBundledNetwork();
        // Without this flag a new home screen starts onboarding, as OnboardingTest shows, and the
        // maps list would not be the screen under test.
        App.getInstance().getSharedPreferencesStorage().storeBoolean("hasSeenOnBoarding", true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        UiJobs.tapDrawer(home, R.string.maps);
        list = ((MapsFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
    }

    @Test
    public void tapOnAMapHandsTheServedPdfToAViewer() throws Exception {
        // Item 0 is the plain network name used as a header; item 1 is the ListItemWithSubtitle of
        // the map.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Demo Regio", list.getAdapter().getItem(0));
        assertEquals("Network map", ((ListItemWithSubtitle) list.getAdapter().getItem(1)).getTitle());

        // Position 1 with id 1 is the map row; the view argument is not needed here.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("ch.blt.mobile.android", view.getData().getAuthority());

        // The provider is registered under the intent's authority only now, so that the resolver
        // can answer getType and openFileDescriptor for the URI.
        Robolectric.setupContentProvider(PdfMapProvider.class, "ch.blt.mobile.android");
        assertEquals("application/pdf", App.getInstance().getContentResolver().getType(view.getData()));
        try (ParcelFileDescriptor file = App.getInstance().getContentResolver().openFileDescriptor(view.getData(), "r");
             FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
            // The first five bytes must be the PDF signature "%PDF-"; read must return 5.
            byte[] start = new byte[5];
            assertEquals(5, in.read(start));
            assertEquals("%PDF-", new String(start, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void withoutAViewerTheTapTellsSo() {
        // With checkActivities on, Robolectric makes startActivity fail when no activity resolves
        // the intent, so the screen has to show its toast instead.
        shadowOf(App.getInstance()).checkActivities(true);
        list.performItemClick(null, 1, 1);
        assertEquals(home.getString(R.string.no_app_available_to_open_pdf), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerRefusesAPathOutsideTheAppData() {
        PdfMapProvider provider = Robolectric.setupContentProvider(PdfMapProvider.class, "ch.blt.mobile.android");
        // The file is checked to exist first, so a null below comes from the provider's refusal
        // and not from a missing file.
        assertTrue(new File("/etc/hosts").exists());
        // Thirty "../" segments climb well past the filesystem root before reaching etc/hosts.
        assertNull(provider.openFile(Uri.parse("content://ch.blt.mobile.android/" + "../".repeat(30) + "etc/hosts"), "r"));
    }
}
