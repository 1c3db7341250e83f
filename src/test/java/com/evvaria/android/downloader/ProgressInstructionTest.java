/*
 * Robolectric checks of the downloader. A DownloadInstruction copies a URI into an app file and
 * broadcasts its progress, tagged with the queue id and name held statically on
 * AbstractInstruction. InstructionsExecutor handles queue intents and a stop intent. Since the
 * queue id and name are static, tearDown clears them so values set by one test do not show up in
 * the broadcasts of the next.
 */
package com.evvaria.android.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evvaria.android.App;
import com.evvaria.android.TestNetwork;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ProgressInstructionTest {

    @After
    public void tearDown() {
        AbstractInstruction.setQueueId(null);
        AbstractInstruction.setQueueName(null);
    }

    @Test
    public void downloadReportsProgressOfItsQueue() throws Exception {
        App app = App.getInstance();
        File source = new File(app.getCacheDir(), "bundle.zip");
        // A 40000-byte source file; its size is also passed to the instruction as the expected
        // length.
        Files.write(source.toPath(), new byte[40000]);
        // Set before execute so that every progress broadcast carries this queue's id and name.
        AbstractInstruction.setQueueId("net1");
        AbstractInstruction.setQueueName("Net One");

        // Copies from a file: URI into the private file "net1.zip"; true means the copy succeeded.
        assertTrue(new DownloadInstruction(source.toURI().toString(), "net1.zip", 40000).execute(app));

        assertEquals(40000, app.getFileStreamPath("net1.zip").length());
        List<Intent> progress = TestNetwork.broadcasts(InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS);
        // Progress comes in more than one step; the last broadcast reports 100 and still names the
        // queue.
        assertTrue(progress.size() > 1);
        Intent last = progress.get(progress.size() - 1);
        assertEquals(100, last.getIntExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS, 0));
        assertEquals("net1", last.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID));
        assertEquals("Net One", last.getStringExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME));
    }

    @Test
    public void queueCancelledWhilePendingIsNotReportedAsRunning() throws Exception {
        App app = App.getInstance();
        app.startService(queue(app, "net1"));
        // The queue goes through startService and runs to the end, after which no queue id is left
        // pending.
        TestNetwork.runStartedServices();
        assertTrue(InstructionsExecutor.getQueueIdsPending().isEmpty());

        // net2 reaches onHandleIntent without going through startService, like a queue no longer
        // pending. It ends with neither the queue id nor the queue name set.
        new InstructionsExecutor().onHandleIntent(queue(app, "net2"));
        assertNull(InstructionsExecutor.getQueueId());
        assertNull(AbstractInstruction.queueName);
    }

    @Test
    public void stopIntentLetsTheServiceStopWithItsStartId() throws Exception {
        ServiceController<InstructionsExecutor> service = Robolectric.buildService(InstructionsExecutor.class).create();
        service.withIntent(queue(App.getInstance(), "net1")).startCommand(0, 1);
        // The stop intent arrives with start id 2. The service must stop with that latest id, not
        // with id 1 of the queue it is running.
        service.withIntent(new Intent().putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_STOP, true)).startCommand(0, 2);
        assertTrue(TestNetwork.waitFor(() -> shadowOf(service.get()).getStopSelfId() == 2));
    }

    /**
     * An empty instruction list is enough for these tests; the id also serves as the queue name.
     */
    private static Intent queue(App app, String id) {
        return new Intent(app, InstructionsExecutor.class)
                .putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE, new ArrayList<AbstractInstruction>())
                .putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, id)
                .putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, id);
    }
}
