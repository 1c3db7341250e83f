/*
 * Base for instructions that copy a stream and report the percentage done as ordered broadcasts
 * tagged with queue id, queue name and instruction number. copyWithProgress counts bytes into
 * instance fields and calls publishProgress only when the whole percentage changes. It aborts with
 * an IOException once the executor's stop flag is raised.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * <p> Extend this instruction if have potentially long run task with progress indication</p>
 *
 */
public abstract class AbstractProgressInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1618770485412910384L;

    /**
     * Built on the first publish and reused; later calls only overwrite the progress and number
     * extras.
     */
    private transient Intent actionInstructionProgress;

    /**
     * The counters persist across calls on the same instance, so a second copy continues from the
     * earlier byte total.
     */
    private transient int bytesDone = 0;
    private transient int lastPercent = 0;

    public AbstractProgressInstruction(String source, String destination) {
        super(source, destination);
    }


    protected void copyWithProgress(Context context, InputStream is, OutputStream os, int bufferSize, int totalSize) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            int n;
            while (-1 != (n = is.read(buffer))) {
                if (InstructionsExecutor.isStopped()) {
                    throw new IOException("Operation interupted");
                }
                os.write(buffer, 0, n);
                bytesDone += n;

                int percentage = 0;
                if (totalSize > 0) {
                    // For example, 8192 of 32768 bytes gives 25. A totalSize of zero or less keeps
                    // the value at 0, which equals the starting lastPercent, so nothing is
                    // broadcast.
                    percentage = (int) (1.0f * bytesDone / totalSize * 100);
                }

                if (percentage != lastPercent) {
                    lastPercent = percentage;
                    publishProgress(context, lastPercent);
                }
            }
        } finally {
            // Both streams are closed on success, on stop and on error, so callers hand ownership
            // of them to this method.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
        }
    }

    protected void publishProgress(Context context, int percentage) {

        if (actionInstructionProgress == null) {
            actionInstructionProgress = new Intent(InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS);
            actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
            actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, queueName);
        }
        actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS, percentage);
        actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, instructionNumber);
        context.sendOrderedBroadcast(actionInstructionProgress, null);
    }
}
