/*
 * Robolectric tests that drive the instructions executor service with start intents that each
 * describe a queue of asset-copy instructions, then check the broadcasts, the copied files and how
 * the service stops. RecordingExecutor turns each outgoing broadcast into a short text line at the
 * moment it is sent and then passes it on to the real sender. The first test starts two queues in
 * turn and waits until the second queue's failure has been broadcast and no queue ids are pending,
 * and only then asserts. The second test checks that a stop intent makes the service stop with the
 * start id of that intent.
 */
package com.albedor.android.girders.core.concurrent;

import static com.albedor.android.girders.TestGirdersApp.await;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.concurrent.instruction_executor.AbstractInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.CopyFromAssetsInstruction;
import com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor;
import com.albedor.android.girders.core.io.file.AndroidAssetStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InstructionsExecutorTest {

    /** Records each broadcast when it is sent: Robolectric delivers the very intent object, which the executor reuses. */
    public static class RecordingExecutor extends InstructionsExecutor {
        /**
         * The service adds entries on its own thread while the test thread polls the list in
         * await, so the list must tolerate concurrent reads and writes.
         */
        final List<String> sent = new CopyOnWriteArrayList<>();

        @Override
        public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
            // The action is cut past the package prefix and one separator character, so each entry
            // reads as queue id plus short action name, for example "q1 queueStarted".
            String entry = intent.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID) + " " + intent.getAction().substring(PACKAGE.length() + 1);
            if (intent.hasExtra(INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS)) {
                // The -1 default is never used, because the extra is read only after hasExtra; a
                // progress broadcast comes out as "q1 instructionProgress 100% #0".
                entry += " " + intent.getIntExtra(INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS, -1) + "%";
            }
            if (intent.hasExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER)) {
                entry += " #" + intent.getIntExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, -1);
            }
            sent.add(entry);
            // Calling super keeps the real ordered broadcast going out after the entry is
            // recorded.
            super.sendOrderedBroadcast(intent, receiverPermission);
        }
    }

    /**
     * Builds a start intent holding queue id, display name "Queue " plus id, and the instructions
     * copied into an ArrayList, which is Serializable and so fits the serializable extra.
     */
    private static Intent queue(String id, AbstractInstruction... instructions) {
        return new Intent().putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, id).putExtra(INTENT_EXTRAS_KEY_QUEUE_NAME, "Queue " + id)
                .putExtra(INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST, new ArrayList<>(List.of(instructions)));
    }

    @Test
    public void runsQueuesOfAssetCopiesWithTheirBroadcasts() throws Exception {
        GirdersApp app = GirdersApp.getInstance();
        byte[] asset = new AndroidAssetStorage().read("manifest.xml");
        ServiceController<RecordingExecutor> service = Robolectric.buildService(RecordingExecutor.class).create();
        List<String> broadcasts = service.get().sent;
        service.withIntent(queue("q1", new CopyFromAssetsInstruction("manifest.xml", "net/a.xml", asset.length),
                new CopyFromAssetsInstruction("manifest.xml", "net/b.xml", asset.length))).startCommand(0, 1);
        // The first instruction of q2 names an asset that does not exist, so q2 must fail at
        // instruction #0.
        service.withIntent(queue("q2", new CopyFromAssetsInstruction("missing.xml", "other/a.xml", 10),
                new CopyFromAssetsInstruction("manifest.xml", "other/b.xml", asset.length))).startCommand(0, 2);
        // "q2 queueFailed" is the last expected broadcast, and an empty pending list shows both
        // queues have been taken off.
        await(() -> broadcasts.contains("q2 queueFailed") && InstructionsExecutor.getQueueIdsPending().isEmpty());

        // The expected order shows q1 running to its end before q2 starts, and q2 stopping at the
        // failed #0 with no broadcast for #1.
        assertEquals(List.of("q1 queueStarted", "q1 instructionStarted #0", "q1 instructionProgress 100% #0", "q1 instructionFinished #0",
                "q1 instructionStarted #1", "q1 instructionProgress 100% #1", "q1 instructionFinished #1", "q1 queueFinished",
                "q2 queueStarted", "q2 instructionStarted #0", "q2 instructionFailed #0", "q2 queueFailed"), broadcasts);
        assertArrayEquals(asset, Files.readAllBytes(new File(app.getFilesDir(), "net/b.xml").toPath()));
        // Because q2 failed at #0, its second copy never ran and other/b.xml was never written.
        assertFalse(new File(app.getFilesDir(), "other/b.xml").exists());
        assertEquals(List.of(), InstructionsExecutor.getQueueIdsPending());
    }

    @Test
    public void stopIntentLetsTheServiceStopWithItsStartId() throws Exception {
        byte[] asset = new AndroidAssetStorage().read("manifest.xml");
        ServiceController<RecordingExecutor> service = Robolectric.buildService(RecordingExecutor.class).create();
        service.withIntent(queue("q1", new CopyFromAssetsInstruction("manifest.xml", "net/a.xml", asset.length))).startCommand(0, 1);
        // The stop request arrives as a second start command with start id 2.
        service.withIntent(new Intent().putExtra(INTENT_EXTRAS_KEY_STOP, true)).startCommand(0, 2);
        // The shadow records the id handed to stopSelf; the test waits until it is 2, the start id
        // of the stop intent.
        await(() -> shadowOf(service.get()).getStopSelfId() == 2);
    }
}
