package com.evvaria.android.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evvaria.android.App;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each queue intent on the IntentService worker thread, one at a time. Queue state is static
 * so the static getters below can read the running queue from outside the service.
 */
public class InstructionsExecutor extends IntentService {
    private static final String LOG_TAG = "InstructionsExecutor";

    /**
     * The app package name followed by ".downloader", used as prefix for actions and extras keys.
     */
    public static final String PACKAGE = App.getInstance().getPackageName() + ".downloader";

    /**
     * Use this key in the intent extras in which you place the list of instructions to execute.
     */
    public static final String INTENT_EXTRAS_KEY_QUEUE = PACKAGE + ".queue";

    /**
     * Use this key in the intent extras in which you place the instructions queue unique id.
     */
    public static final String INTENT_EXTRAS_KEY_QUEUE_ID = PACKAGE + ".queueId";

    /**
     * Use this key in the intent extras in which you place the instructions queue human readable name.
     */
    public static final String INTENT_EXTRAS_KEY_QUEUE_NAME = PACKAGE + ".queueName";

    /**
     * Use this key in the intent extras in which you place {@code true} to stop the current instructions
     * execution.
     */
    public static final String INTENT_EXTRAS_KEY_STOP = PACKAGE + ".stop";

    /**
     * Action to receive when the queue is started.
     *
     * <p>You can find the queue id inside {@link #INTENT_EXTRAS_KEY_QUEUE_ID} extra. It may be useful to
     * determine which queue is being notified.
     */
    public static final String ACTION_QUEUE_STARTED = PACKAGE + ".queueStarted";

    /**
     * Action to receive when one instruction is started.
     *
     * <p>The name of the instruction you can find inside {@link #INTENT_EXTRAS_KEY_INSTRUCTION_NAME}
     * extra.
     *
     * <p>You can find the queue id that is being executed inside {@link #INTENT_EXTRAS_KEY_QUEUE_ID}
     * extra.
     */
    public static final String ACTION_INSTRUCTION_STARTED = PACKAGE + ".instructionStarted";

    /**
     * Action to receive when one instruction is progress aware and reports its progress.
     *
     * <p>You can find the instruction progress inside {@link #INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS}
     * extra.
     *
     * <p>The total number of instructions in the queue that are progress aware is specified in the
     * {@link InstructionsExecutor#getTotalProgressInstructions()} method.
     */
    public static final String ACTION_INSTRUCTION_PROGRESS = PACKAGE + ".instructionProgress";

    /**
     * Action to receive when one instruction is finished successfully.
     *
     * <p>You can find the name of the instruction that has finished inside
     * {@link #INTENT_EXTRAS_KEY_INSTRUCTION_NAME} extra.
     *
     * <p>You can find the queue id that is being executed inside {@link #INTENT_EXTRAS_KEY_QUEUE_ID}
     * extra.
     */
    public static final String ACTION_INSTRUCTION_FINISHED = PACKAGE + ".instructionFinished";

    /**
     * Action to receive when one instruction is failed.
     *
     * <p>You can find the name of the instruction that has failed inside
     * {@link #INTENT_EXTRAS_KEY_INSTRUCTION_NAME} extra.
     *
     * <p>You can find the queue id that is being executed inside {@link #INTENT_EXTRAS_KEY_QUEUE_ID}
     * extra.
     */
    public static final String ACTION_INSTRUCTION_FAILED = PACKAGE + ".instructionFailed";

    /**
     * Action to receive when the queue is finished correctly.
     *
     * <p>You can find the queue id that has finished inside {@link #INTENT_EXTRAS_KEY_QUEUE_ID}
     * extra. It may be useful to determine which queue is being notified.
     *
     * <p>You can find the queue human readable name that is finished inside
     * {@link #INTENT_EXTRAS_KEY_QUEUE_NAME} extra.
     */
    public static final String ACTION_QUEUE_FINISHED = PACKAGE + ".queueFinished";

    /**
     * Action to receive when the queue has failed.
     *
     * <p>You can find the queue id that has failed inside {@link #INTENT_EXTRAS_KEY_QUEUE_ID}
     * extra. It may be useful to determine which queue is being notified.
     */
    public static final String ACTION_QUEUE_FAILED = PACKAGE + ".queueFailed";

    /**
     * You can find the instruction name here if the action is {@link #ACTION_INSTRUCTION_STARTED},
     * {@link #ACTION_INSTRUCTION_PROGRESS}, {@link #ACTION_INSTRUCTION_FINISHED} or
     * {@link #ACTION_INSTRUCTION_FAILED}.
     */
    public static final String INTENT_EXTRAS_KEY_INSTRUCTION_NAME = PACKAGE + ".instructionName";

    /**
     * You can find the instruction progress here if the action is {@link #ACTION_INSTRUCTION_PROGRESS}.
     */
    public static final String INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS = PACKAGE + ".instructionProgress";

    /**
     * These fields belong to the running queue. onHandleIntent sets them at its start and clears
     * them when the queue ends, so the getters return null, 0 or false between queues.
     */
    private static String queueId;
    private static String queueName;
    private static List<String> queueIdsPending;
    private static int totalProgressInstructions = 0;
    private static int currentProgressInstruction = 0;
    private static String currentInstructionName = null;
    private static volatile boolean stopped = false;

    /**
     * These intents are reused for every queue and instruction. Each putExtra overwrites the
     * previous value under the same key, so an extra set in one queue stays until it is
     * overwritten.
     */
    private Intent actionQueueStarted = new Intent(ACTION_QUEUE_STARTED);
    private Intent actionInstructionStarted = new Intent(ACTION_INSTRUCTION_STARTED);
    private Intent actionInstructionFinished = new Intent(ACTION_INSTRUCTION_FINISHED);
    private Intent actionInstructionFailed = new Intent(ACTION_INSTRUCTION_FAILED);
    private Intent actionQueueFinished = new Intent(ACTION_QUEUE_FINISHED);
    private Intent actionQueueFailed = new Intent(ACTION_QUEUE_FAILED);

    public InstructionsExecutor() {
        super("InstructionsExecutor");

        Log.i(LOG_TAG, "Service constructors");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(LOG_TAG, "Service onCreate");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Log.i(LOG_TAG, "Service onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = 0;

        Log.i(LOG_TAG, "Service onStartCommand");
        // A null intent, or one whose stop extra is true, raises the stopped flag. The running
        // execute loop reads that flag before each next instruction. It is still queued, so that
        // its start id reaches stopSelf after that queue.
        if (null != intent && !intent.getBooleanExtra(INTENT_EXTRAS_KEY_STOP, false)) {
            // This local shadows the static queueId, which holds the queue currently running.
            String queueId = intent.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID);
            if (null != queueId) {
                if (null == queueIdsPending) {
                    queueIdsPending = new CopyOnWriteArrayList<>();
                }
                // Duplicate ids are kept. remove(Object) later drops only one occurrence, so an id
                // queued twice stays pending until its second run ends.
                queueIdsPending.add(queueId);
            }
        } else {
            stopped = true;
        }
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(LOG_TAG, "Service onStartCommand");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(LOG_TAG, "Service onHandleIntent");
        // A stop intent only takes its turn here, so that the base class stops with its start id.
        if (null == intent || intent.getBooleanExtra(INTENT_EXTRAS_KEY_STOP, false)) {
            return;
        }

        // Intents reaching here must carry extras. getExtras() returns null otherwise, and the
        // next line would throw.
        Bundle intentExtras = intent.getExtras();
        queueId = intentExtras.getString(INTENT_EXTRAS_KEY_QUEUE_ID);
        queueName = intentExtras.getString(INTENT_EXTRAS_KEY_QUEUE_NAME);
        currentProgressInstruction = 0;
        // The flag is cleared at the start of each queue, so a stop that arrives before this queue
        // begins does not affect it.
        stopped = false;

        actionQueueStarted.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
        actionInstructionStarted.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
        actionInstructionFinished.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);

        // Instructions read the queue id and name through these static setters while they run.
        AbstractInstruction.setQueueId(queueId);
        AbstractInstruction.setQueueName(queueName);

        // Only queues registered in onStartCommand are executed; stopped ones were removed meanwhile
        if (null == queueIdsPending || queueIdsPending.contains(queueId)) {
            // The queue extra must be a List of AbstractInstruction. A missing list makes the loop
            // below throw.
            Serializable serializedQueue = intent.getSerializableExtra(INTENT_EXTRAS_KEY_QUEUE);
            @SuppressWarnings("unchecked")
            List<AbstractInstruction> queue = (List<AbstractInstruction>) serializedQueue;

            // Only progress-aware instructions are counted. For example, 5 instructions of which 2
            // are AbstractProgressInstruction give a total of 2, and currentProgressInstruction
            // goes 1, 2 during the run.
            totalProgressInstructions = 0;
            for (AbstractInstruction instruction : queue) {
                if (instruction instanceof AbstractProgressInstruction) {
                    totalProgressInstructions++;
                }
            }

            Log.i(LOG_TAG, "Service actionQueueStarted");
            // The permission is null, so any receiver matching the action gets the broadcast.
            sendOrderedBroadcast(actionQueueStarted, null);

            boolean success = execute(queue);
            if (success) {
                Log.i(LOG_TAG, "Service actionQueueFinished");
                actionQueueFinished.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
                actionQueueFinished.putExtra(INTENT_EXTRAS_KEY_QUEUE_NAME, queueName);
                sendOrderedBroadcast(actionQueueFinished, null);
            } else {
                Log.i(LOG_TAG, "Service actionQueueFailed");
                actionQueueFailed.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
                sendOrderedBroadcast(actionQueueFailed, null);
            }
            // The id is removed whether the queue succeeded or failed.
            if (null != queueIdsPending) {
                queueIdsPending.remove(queueId);
            }
        }
        // A skipped queue is reset too, so the getters do not report it as running.
        // This reset makes getTotalProgressInstructions() return 0 outside a queue, as its doc
        // promises.
        AbstractInstruction.setQueueId(null);
        AbstractInstruction.setQueueName(null);
        queueId = null;
        queueName = null;
        totalProgressInstructions = 0;
        currentProgressInstruction = 0;
        currentInstructionName = null;
        stopped = false;
    }

    /**
     * Returns true only if every instruction returns true; an empty list gives true. The run ends
     * at the first failure or thrown exception, or when stopped is seen, and then returns false,
     * so a stopped queue is reported as failed.
     */
    private boolean execute(List<AbstractInstruction> instructions) {
        boolean allSucceeded = false;
        for (AbstractInstruction instruction : instructions) {
            if (stopped) {
                return allSucceeded;
            }

            if (instruction instanceof AbstractProgressInstruction) {
                // The counter is raised before the instruction runs, so during execution it is the
                // 1-based position of the current progress instruction.
                currentProgressInstruction++;
            }
            currentInstructionName = instruction.getClass().getSimpleName();
            Log.i(LOG_TAG, "Service actionInstructionStarted");
            String instructionName = instruction.getClass().getSimpleName();
            sendOrderedBroadcast(actionInstructionStarted.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME,
                    instructionName), null);

            boolean success = false;
            try {
                // A thrown exception is logged and counted as a failure, like a false result.
                success = instruction.execute(this);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error executing instruction " + instruction, e);
            }
            if (success) {
                Log.i(LOG_TAG, "Service actionInstructionFinished");
                sendOrderedBroadcast(actionInstructionFinished.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME,
                        instructionName), null);
            } else {
                Log.i(LOG_TAG, "Service actionInstructionFailed");
                // Only the failed intent receives the queue id here; the started and finished
                // intents got it in onHandleIntent.
                actionInstructionFailed.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
                sendOrderedBroadcast(actionInstructionFailed.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME,
                        instructionName), null);
                return allSucceeded;
            }
        }
        allSucceeded = true;
        return allSucceeded;
    }

    /**
     * Gets the current queue id being executed.
     *
     * @return The current queue id being executed.
     */
    public static String getQueueId() {
        return queueId;
    }

    /**
     * Gets the current progress instruction being executed.
     *
     * <p>Only progress aware instructions are counted by this number.
     *
     * @return The current progress instruction being executed.
     */
    public static int getCurrentProgressInstruction() {
        return currentProgressInstruction;
    }

    /**
     * Gets the current instruction name being executed.
     *
     * @return The current instruction being executed.
     */
    public static String getCurrentInstructionName() {
        return currentInstructionName;
    }

    /**
     * Gets the number of instructions that are progress aware in the current queue being executed.
     *
     * <p>Warning! The return value makes no sense if this method is not called while the queue is being
     * executed. If the value is 0 then the method is probably called outside a queue execution.
     *
     * @return The number of progress aware instructions or 0 if the method is not called while a queue
     * is executed.
     */
    public static int getTotalProgressInstructions() {
        return totalProgressInstructions;
    }

    /**
     * Is execution stopped?
     *
     * @return The execution stopped.
     */
    public static boolean isStopped() {
        return stopped;
    }

    /**
     * Gets queue ids pending.
     *
     * @return The queue ids pending.
     */
    public static List<String> getQueueIdsPending() {
        return queueIdsPending;
    }
}
