/*
 * Copies one stream into another while broadcasting whole-number completion percentages, sending
 * one only when the value changes. bytesDone carries over between copyWithProgress calls on the
 * same instance, so several copies measured against one shared total report combined progress.
 */
package com.evvaria.android.downloader;

import android.content.Context;
import android.content.Intent;

import com.evvaria.android.core.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Publishes progress by event ACTION_INSTRUCTION_PROGRESS, carrying
 * parameter INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS with a value 0...100.
 *
 */
public abstract class AbstractProgressInstruction extends AbstractInstruction {

    private static final long serialVersionUID = 1618770485412910384L;

    /**
     * Transient, so it is not serialized and comes back as 0 after deserialization.
     */
    private transient float bytesDone = 0;

    // Avoids flooding of progress events.
    private transient int lastPercent = 0;

    private transient Intent actionInstructionProgress;

    public AbstractProgressInstruction(String source, String destination) {
        super(source, destination);
    }

    protected void copyWithProgress(Context context, InputStream is, OutputStream os, int bufferSize, int totalSize) throws IOException {
        try {
            byte data[] = new byte[bufferSize];

            while (true) {
                int n = is.read(data);
                if (-1 == n) {
                    break;
                }
                // The stop flag is checked after each read and before the write, aborting with
                // IOException. The finally block closes both streams on every path, so callers
                // hand ownership of the streams to this method.
                if (InstructionsExecutor.isStopped()) {
                    throw new IOException("Operation interupted");
                }
                os.write(data, 0, n);
                bytesDone += n;
                // Example: with totalSize 8192, a first read of 4096 bytes gives 4096/8192*100 =
                // 50; the float division keeps the fraction until the int cast truncates it.
                int percentage = (int) (bytesDone / totalSize * 100);
                if (percentage != lastPercent) {
                    lastPercent = percentage;
                    publishProgress(context, percentage);
                }
            }
        } finally {
            IOUtils.close(os);
            IOUtils.close(is);
        }
    }

    protected void publishProgress(Context context, int percentage) {
        // The intent is built once with the queue id and name and then reused; each call
        // overwrites only the progress extra.
        if (actionInstructionProgress == null) {
            actionInstructionProgress = new Intent(InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS);
            actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
            actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME, queueName);
        }
        actionInstructionProgress.putExtra(InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS, percentage);
        context.sendOrderedBroadcast(actionInstructionProgress, null);
    }
}
