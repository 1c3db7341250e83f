package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.content.Context;

import java.io.Serializable;

/**
 * <p> One step of a queue run by {@link InstructionsExecutor}. Instructions travel in the start
 * intent, so they must be serializable</p>
 */
public abstract class AbstractInstruction implements Serializable {

    private static final long serialVersionUID = -4207524893166314270L;

    protected String source;
    protected String destination;
    protected String queueId;
    protected String queueName;
    /**
     * Position among the progress instructions of the queue, counting from 0.
     */
    protected int instructionNumber;
    /**
     * Set by the executor just before the instruction runs.
     */
    protected transient InstructionsContext instructionsContext;

    public AbstractInstruction(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    /**
     * @return true on success; false or an exception fails the queue
     */
    public abstract boolean execute(Context context) throws Exception;

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public int getInstructionNumber() {
        return instructionNumber;
    }

    public void setInstructionNumber(int instructionNumber) {
        this.instructionNumber = instructionNumber;
    }

    public void setInstructionsContext(InstructionsContext instructionsContext) {
        this.instructionsContext = instructionsContext;
    }
}
