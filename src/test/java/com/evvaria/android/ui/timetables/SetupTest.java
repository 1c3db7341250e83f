/*
 * Exercises the drawer's Info entry after each test's setup has started the test server, switched
 * to the current app and installed the bundled network. tapInfo opens the entry from a home
 * activity and returns the intent it started, and each test builds the target activity from that
 * intent. updateScreen first runs the update check to completion, so Info opens the install screen
 * in update mode. The install tests then drive the downloader service and the delete dialog and
 * check the installed manifest and the files on disk.
 */
package com.evvaria.android.ui.timetables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evvaria.android.App;
import com.evvaria.android.R;
import com.evvaria.android.TestNetwork;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.network.model.Network;
import com.evvaria.android.ui.UpdateCheckThread;
import com.evvaria.android.ui.home.AboutActivity;
import com.evvaria.android.ui.home.HomeActivity;
import com.evvaria.android.ui.UiJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * Setup (the drawer's "Info" entry) on the installed bundled network: the read-only details of the
 * flavour with the support link; update, stop and delete on the install screen; the support mail.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Before
    public void installBundledNetwork() throws Exception {
        TestNetwork.startServer();
        TestNetwork.useCurrentApp();
        // The install comes after starting the server and selecting the app, so it runs against
        // both.
        TestNetwork.installBundledNetwork();
    }

    @Test
    public void infoShowsTheInstalledNetworkReadOnlyWithItsSupportLink() {
        Intent intent = tapInfo();
        assertEquals(NetworkInfoActivityExtended.class.getName(), intent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(NetworkInfoActivityExtended.class, intent).setup().get();

        assertEquals("Demo Regio", text(info, R.id.network_info_title));
        assertFalse(text(info, R.id.network_info_info).isEmpty());
        // A hidden buttons layout means no install or delete actions are offered, which makes the
        // screen read-only.
        assertEquals(View.GONE, info.findViewById(R.id.network_info_buttons_layout).getVisibility());
        info.findViewById(R.id.network_info_questions_email).performClick();
        // The support link starts a chooser, and the real view intent is nested inside it under
        // EXTRA_INTENT.
        Intent target = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8089/"), target.getData());

        // The same intent with the expired flag must raise an alert titled with the
        // expired-schedule text.
        Robolectric.buildActivity(NetworkInfoActivityExtended.class,
                new Intent(intent).putExtra(NetworkInfoActivity.INTENT_EXTRAS_KEY_NETWORK_EXPIRED, true)).setup();
        assertEquals(info.getString(R.string.schedule_expired),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void unknownNetworkShowsAnErrorAndItsLinkMailsTheAppContact() {
        Intent intent = new Intent().putExtra(AbstractNetworkInfoActivity.INTENT_EXTRAS_KEY_NETWORK_ID, "gone");
        Activity info = Robolectric.buildActivity(NetworkInfoActivityExtended.class, intent).setup().get();
        // An unknown network id makes the activity finish at once and show an alert.
        assertTrue(info.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        info.findViewById(R.id.network_info_questions_email).performClick();
        // With no network to link to, the link instead mails the app contact through a chooser.
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(AboutActivity.getSupportMailBody(), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A row that showed a network being installed, without size, is reused for one with its size. */
    @Test
    public void aReusedNetworkRowShowsTheSizeAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Network network = App.getInstance().getNetworksManager().getBundledNetworksManifest().getNetworks().get(0);
        NetworkListAdapter adapter = new NetworkListAdapter(activity, R.layout.card_item_network, false);
        // Both items wrap the same network. Only the fifth flag differs, and with it set the first
        // row is built without its size.
        adapter.add(new NetworkListItem(network, false, false, false, true, "de"));
        adapter.add(new NetworkListItem(network, false, false, false, false, "de"));
        View row = adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.network_list_item_size).getVisibility());
        // Passing the first row in as the reused view checks that binding the second item turns
        // the hidden size back on.
        assertEquals(View.VISIBLE, adapter.getView(1, row, null).findViewById(R.id.network_list_item_size).getVisibility());
    }

    @Test
    public void stopEndsARunningUpdateWhichThenOffersARetry() throws Exception {
        NetworkInstallActivity screen = updateScreen();
        TextView install = (TextView) screen.findViewById(R.id.network_info_install_button);
        assertEquals(screen.getString(R.string.update), install.getText().toString());
        install.performClick();
        assertEquals(screen.getString(R.string.starting), text(screen, R.id.network_info_progress_status));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.network_info_stop_button).getVisibility());

        // the host runs the downloader; its worker counts the queue, then waits until the main
        // thread takes "queue started"
        Intent queue = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<TestNetwork.HostedInstructionsExecutor> executor =
                Robolectric.buildService(TestNetwork.HostedInstructionsExecutor.class, queue).create().startCommand(0, 1);
        // This waits up to 1500 × 10 ms = 15 s for a nonzero instruction total, so the stop
        // reaches a queue that is already counted and running.
        for (int i = 0; i < 1500 && InstructionsExecutor.getTotalProgressInstructions() == 0; i++) {
            Thread.sleep(10);
        }
        screen.findViewById(R.id.network_info_stop_button).performClick();
        Intent stop = shadowOf(screen).getNextStartedService();
        // The stop tap only records a service intent, so the intent is handed to the running
        // executor by hand.
        executor.get().onStartCommand(stop, 0, 2);

        assertTrue(TestNetwork.waitFor(() -> screen.getString(R.string.retry).equals(install.getText().toString())));
        assertEquals(screen.getString(R.string.error_downloading_data), text(screen, R.id.network_info_progress_status));
        // The installed schedule is still version 1, so the stopped update replaced nothing.
        assertEquals(1, App.getInstance().getNetworksManager().getInstalledNetworksManifest().getNetworks().get(0)
                .getSchedules().get(0).getVersion());
    }

    @Test
    public void deleteAsksFirstThenUninstallsTheNetwork() throws Exception {
        NetworkInstallActivity screen = updateScreen();
        File appDir = App.getInstance().getFilesDir().getParentFile();
        // The network's maps data sits in its own directory beside the files directory, and it
        // must exist before the delete.
        assertTrue(new File(appDir, "demo-main-1-demo-maps").isDirectory());
        View delete = screen.findViewById(R.id.network_info_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());

        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.delete_timetable_are_you_sure), shadowOf(dialog).getMessage().toString());
        // Declining the question must leave the screen open and the single installed network in
        // place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals(1, App.getInstance().getNetworksManager().getInstalledNetworksManifest().getNetworks().size());

        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The uninstall completes only once the started services have run, so the removal checks
        // come after this call.
        TestNetwork.runStartedServices();
        assertTrue(App.getInstance().getNetworksManager().getInstalledNetworksManifest().getNetworks().isEmpty());
        // The delete must remove the network's database, its data directory and its maps
        // directory.
        assertFalse(App.getInstance().getDatabasePath("demo-main-1").exists());
        assertFalse(new File(appDir, "demo-main-1").exists());
        assertFalse(new File(appDir, "demo-main-1-demo-maps").exists());
    }

    /**
     * After an update check that finds the server's newer schedule, "Info" opens the install screen
     * in update mode.
     */
    private static NetworkInstallActivity updateScreen() throws InterruptedException {
        Thread check = new UpdateCheckThread();
        check.start();
        // Joining makes the check finish before Info is tapped; otherwise the entry could open
        // without the update flag.
        check.join();
        Intent intent = tapInfo();
        assertTrue(intent.getBooleanExtra(AbstractNetworkInfoActivity.INTENT_EXTRAS_KEY_NETWORK_UPDATE, false));
        return Robolectric.buildActivity(NetworkInstallActivity.class, intent).setup().get();
    }

    private static Intent tapInfo() {
        HomeActivity home = UiJobs.home();
        UiJobs.tapDrawer(home, R.string.info);
        return shadowOf(home).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
