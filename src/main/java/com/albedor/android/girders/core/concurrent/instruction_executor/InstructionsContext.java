package com.albedor.android.girders.core.concurrent.instruction_executor;

/**
 * <p> Shared by the instructions of one queue run</p>
 */
public class InstructionsContext {

    private final String queueId;
    private final String queueName;

    public InstructionsContext(String queueId, String queueName) {
        this.queueId = queueId;
        this.queueName = queueName;
    }
}
