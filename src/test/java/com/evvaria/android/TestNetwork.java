package com.evvaria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ch.blt.mobile.android.stubs.server.StubServer;

import com.albedor.android.girders.core.ui.app.ContextApp;
import com.evvaria.android.downloader.InstructionsExecutor;
import com.evvaria.android.network.install.NetworkInstaller;
import com.evvaria.android.network.model.Network;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * End-to-end test support: the replacement server (stubs/server) on the port the app's settings name,
 * and the bundled network installed as a first run installs it.
 */
public final class TestNetwork {

    private static StubServer server;

    private TestNetwork() {
    }

    /** Starts the replacement server on 8089 once per JVM; a server already there is used as it is. */
    public static synchronized void startServer() throws IOException {
        if (server == null) {
            try {
                server = StubServer.start(StubServer.DEFAULT_PORT);
                Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            } catch (BindException e) {
                // started by another test sandbox of this JVM, or by .ci/run
            }
        }
    }

    /**
     * Points girders' ContextApp, which keeps the first Application of the process, at this test's App
     * (Robolectric makes one per test; a device has one per process).
     */
    public static void useCurrentApp() throws ReflectiveOperationException {
        Field instance = ContextApp.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, RuntimeEnvironment.getApplication());
    }

    /** Installs each network of assets/manifest.xml with the app's installer, from assets. */
    public static void installBundledNetwork() throws Exception {
        App app = App.getInstance();
        for (Network network : app.getNetworksManager().getBundledNetworksManifest().getNetworks()) {
            NetworkInstaller.install(app, network, true);
        }
        runStartedServices();
    }

    /**
     * Plays the host's part for the services the app started: creates each, hands it its start intent
     * and waits until it stops itself (an IntentService does once its worker has run the intent).
     */
    public static void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(
                    name.equals(InstructionsExecutor.class.getName()) ? HostedInstructionsExecutor.class.getName() : name)
                    .asSubclass(Service.class), intent);
            service.create().startCommand(0, 1);
            waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    /**
     * The downloader as Android runs it: the system hands an ordered broadcast to its receivers before
     * the next one (Robolectric would hand a receiver the next before it has finished the last).
     */
    public static class HostedInstructionsExecutor extends InstructionsExecutor {
        @Override
        public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
            super.sendOrderedBroadcast(intent, receiverPermission);
            CountDownLatch delivered = new CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(delivered::countDown);
            try {
                delivered.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The broadcasts sent with this action, read from a copy: a worker thread may be adding one. */
    public static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        sent.removeIf(intent -> !action.equals(intent.getAction()));
        return sent;
    }

    /** Idles the main looper until the condition holds (background threads post there), at most a minute. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 12000; i++, Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }
}
