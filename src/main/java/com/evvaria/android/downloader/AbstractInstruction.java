package com.evvaria.android.downloader;

import android.content.Context;

import java.io.Serializable;

/**
 * One step of a queue run by InstructionsExecutor. Instructions travel in the queue intent, so they
 * must be serializable. The executor sets the id and name of the running queue before it runs
 * the instructions.
 */
public abstract class AbstractInstruction implements Serializable {

    private static final long serialVersionUID = 1L;

    protected static String queueId;
    protected static String queueName;

    protected String source;
    protected String destination;

    public AbstractInstruction(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    public static void setQueueId(String queueId) {
        AbstractInstruction.queueId = queueId;
    }

    public static void setQueueName(String queueName) {
        AbstractInstruction.queueName = queueName;
    }

    /**
     * @return true if the instruction succeeded; false or an exception fails the queue.
     */
    public abstract boolean execute(Context context) throws Exception;

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + source + "' -> '" + destination + "'";
    }
}
