package com.albedor.android.girders.core.concurrent.instruction_executor;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.albedor.android.girders.core.GirdersApp;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IntentService that runs one queue of instructions per start intent on its single worker thread
 * and reports each step with ordered broadcasts. Queue state lives in static fields so other
 * components can read it through the static getters without a service reference.
 */
public class InstructionsExecutor extends IntentService {

    private static final String LOG_TAG = InstructionsExecutor.class.getSimpleName();

    /**
     * Ids of queues accepted in onStartCommand that have not finished yet. Added on the main
     * thread and removed on the worker thread. Stays null until a start intent carries a queue id.
     */
    private static List<String> queueIdsPending;

    // this will be used as prefix for the keys and actions of the intents
    public static final String PACKAGE = GirdersApp.getInstance().getPackageName() + ".instructionExecutor";

    /**
     * <p> Mandatory </p>
     * <p> Key to save id of the queue in the {@link Intent} passed to the service </p>
     */
    public static final String INTENT_EXTRAS_KEY_QUEUE_ID = PACKAGE + ".queueId";

    /**
     * <p> Mandatory </p>
     * <p> Key to save name of the queue in the {@link Intent} passed to the service. This is supposed to be unique identifier of the procedure,
     * in example "Download music pack" </p>
     */
    public static final String INTENT_EXTRAS_KEY_QUEUE_NAME = PACKAGE + ".queueName";

    /**
     * <p> Mandatory </p>
     * <p> Key to save queue of instructions in the {@link Intent} passed to the service </p>
     */
    public static final String INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST = PACKAGE + ".queueInstructions";

    /**
     * <p> Optional </p>
     * <p> Key to save boolean information about the sent intent</p>
     */
    public static final String INTENT_EXTRAS_KEY_STOP = PACKAGE + ".stop";


    public static final String ACTION_QUEUE_STARTED = PACKAGE + ".queueStarted";
    public static final String ACTION_INSTRUCTION_STARTED = PACKAGE + ".instructionStarted";
    public static final String ACTION_INSTRUCTION_PROGRESS = PACKAGE + ".instructionProgress";
    public static final String ACTION_INSTRUCTION_FINISHED = PACKAGE + ".instructionFinished";
    public static final String ACTION_INSTRUCTION_FAILED = PACKAGE + ".instructionFailed";
    public static final String ACTION_QUEUE_FINISHED = PACKAGE + ".queueFinished";
    public static final String ACTION_QUEUE_FAILED = PACKAGE + ".queueFailed";

    /**
     * <p> Name of the instruction that is being currently executed. It takes the name of the class of the instruction</p>
     * <p> In addition to this default executor needs the number of the instruction</p>
     */
    public static final String INTENT_EXTRAS_KEY_INSTRUCTION_NAME = PACKAGE + ".instructionName";

    /**
     * <p> Number of the instruction that is being currently executed. It takes the number starting from 0. It could take 0 when the instructuin
     * is not {@link AbstractProgressInstruction}</p>
     * <p> The more detailed instruction name is in {@link #INTENT_EXTRAS_KEY_INSTRUCTION_NAME}</p>
     */
    public static final String INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER = PACKAGE + ".instructionNumber";

    /**
     * <p> One of the possible extras in the intent</p>
     * <p>Tells which instruction is currently executed and what percentage of the instruction has been done</p>
     */
    public static final String INTENT_EXTRAS_KEY_INSTRUCTION_PROGRESS = PACKAGE + ".instructionProgress";


    /**
     * Describes only the queue the worker is handling now. It is cleared when that queue ends.
     */
    private static String queueId;

    private static String queueName;

    private static int totalProgressInstructions = 0;
    private static int currentProgressInstruction = 0;
    private static String currentInstructionName = null;

    /**
     * Raised by a stop intent on the main thread and polled by the worker between instructions and
     * during copies.
     */
    private static volatile boolean stopped = false;

    /**
     * These intents are reused across queues and instructions, so extras from earlier runs remain
     * unless overwritten.
     */
    private Intent actionQueueStarted = new Intent(ACTION_QUEUE_STARTED);
    private Intent actionInstructionStarted = new Intent(ACTION_INSTRUCTION_STARTED);
    private Intent actionInstructionFinished = new Intent(ACTION_INSTRUCTION_FINISHED);
    private Intent actionInstructionFailed = new Intent(ACTION_INSTRUCTION_FAILED);
    private Intent actionQueueFinished = new Intent(ACTION_QUEUE_FINISHED);
    private Intent actionQueueFailed = new Intent(ACTION_QUEUE_FAILED);

    public InstructionsExecutor() {
        // Used to name the worker thread, important only for debugging
        super("InstructionsExecutor");
        Log.i(LOG_TAG, "Service constructors");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, "Service onCreate");
    }

    /*
        This method has a default implementation but you can override it if you want to provide additional functionality or a different implementation.
        If you override this, you must call the superclass implementation.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.i(LOG_TAG, "Service onStart");
    }

    /*
        This method has a default implementation but you can override it if you want to provide additional functionality or a different implementation.
        If you override this, you must call the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "Service onStartCommand");

        int result = 0;


        // A null intent or a stop intent raises the stop flag, which affects the queue already
        // running. It is still queued, so that its start id reaches stopSelf after that queue.
        if (intent != null && !intent.getBooleanExtra(INTENT_EXTRAS_KEY_STOP, false)) {
            // Local variable; the static queueId is set only on the worker thread.
            String queueId = intent.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID);

            // this is started intent, super method will put it in queue, mark this queue ID as pending
            if (queueId != null) {
                // list can already exist
                if (queueIdsPending == null) {
                    queueIdsPending = new CopyOnWriteArrayList<String>();
                }
                // Duplicates are kept, so an id sent twice stays pending until both runs have each
                // removed one copy.
                queueIdsPending.add(queueId);
            }
        } else {
            // this is stop intent, set stopped flag to true
            setStopped(true);
        }

        // handle intent
        result = super.onStartCommand(intent, flags, startId);
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "Service onDestroy");
    }

	/*
     * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you
	 * should not call stopSelf().
	 */

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i(LOG_TAG, "Service onHandleIntent");
        // A stop intent only takes its turn here, so that the base class stops with its start id.
        if (intent == null || intent.getBooleanExtra(INTENT_EXTRAS_KEY_STOP, false)) {
            return;
        }
        // Precondition: the intent carries extras with the queue id, the queue name and the
        // instruction list.
        Bundle extras = intent.getExtras();

        queueId = extras.getString(INTENT_EXTRAS_KEY_QUEUE_ID);
        queueName = extras.getString(INTENT_EXTRAS_KEY_QUEUE_NAME);
        currentProgressInstruction = 0;
        // Clears any stop raised before this queue began, so a stop cancels only the queue in
        // progress.
        setStopped(false);

        actionQueueStarted.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
        actionInstructionStarted.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
        actionInstructionFinished.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);

        // Skips a queue whose id is not pending. A null list means no id was ever recorded, so
        // every intent runs.
        if (queueIdsPending == null || queueIdsPending.contains(queueId)) {
            Serializable instructionsExtra = intent.getSerializableExtra(INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST);
            @SuppressWarnings("unchecked")
            List<AbstractInstruction> instructions = (List<AbstractInstruction>) instructionsExtra;

            // pass queue ID and queue Name to all instructions
            for (AbstractInstruction instruction : instructions) {
                instruction.setQueueId(queueId);
                instruction.setQueueName(queueName);
            }

            // count the progress instructions and pass the instruction number to all instructions
            totalProgressInstructions = 0;
            // Numbers only progress instructions, counting from 0. Other instructions keep their
            // existing number. For example, [copy, other, copy] gives the copies 0 and 1 and a
            // total of 2.
            for (AbstractInstruction instruction : instructions) {
                if (instruction instanceof AbstractProgressInstruction) {
                    instruction.setInstructionNumber(totalProgressInstructions);
                    ++totalProgressInstructions;
                }
            }

            // start execution
            Log.i(LOG_TAG, "Service actionQueueStarted");
            // Ordered broadcast, so receivers run one at a time in priority order.
            sendOrderedBroadcast(actionQueueStarted, null);
            boolean success = execute(instructions);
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

            // Removes only the first matching occurrence.
            if (queueIdsPending != null) {
                // the handled queue is no longer pending
                queueIdsPending.remove(queueId);
            }

            // Resets the state so the static getters report no active queue between runs.
            queueId = null;
            queueName = null;
            totalProgressInstructions = 0;
            currentProgressInstruction = 0;
            currentInstructionName = null;
            setStopped(false);
        }
    }

    /**
     * Stops at the first failure or stop request and returns true only if every instruction
     * succeeded. An empty list counts as success.
     */
    private boolean execute(List<AbstractInstruction> instructions) {

        boolean result = false;

        InstructionsContext instructionsContext = new InstructionsContext(queueId, queueName);

        for (AbstractInstruction instruction : instructions) {

            // Checked here only between instructions. Progress instructions also check the flag
            // while copying.
            if (stopped) {
                return result;
            }

            // increase the progress instruction counter
            if (instruction instanceof AbstractProgressInstruction) {
                // Incremented before the instruction runs, so this count starts at 1 while
                // instructionNumber starts at 0. The first copy has current 1 and number 0.
                ++currentProgressInstruction;
            }

            // current instruction name
            currentInstructionName = instruction.getClass().getSimpleName();

            String instructionName = instruction.getClass().getSimpleName();
            Log.i(LOG_TAG, "Service actionInstructionStarted (" + instruction.toString() + ")");
            sendOrderedBroadcast(actionInstructionStarted
                    .putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME, instructionName)
                    .putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, instruction.getInstructionNumber()), null);
            boolean success = false;
            // Any exception counts as a plain failure. It is logged, not rethrown.
            try {
                instruction.setInstructionsContext(instructionsContext);
                success = instruction.execute(this);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error executing instruction " + instruction, e);
            }

            if (!success) {
                Log.i(LOG_TAG, "Service actionInstructionFailed (" + instruction.toString() + ")");
                actionInstructionFailed.putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, queueId);
                sendOrderedBroadcast(actionInstructionFailed.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME, instructionName)
                        .putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, instruction.getInstructionNumber()), null);
                // The remaining instructions are skipped and the queue reports failure.
                return result;
            } else {
                Log.i(LOG_TAG, "Service actionInstructionFinished (" + instruction.toString() + ")");
                sendOrderedBroadcast(actionInstructionFinished.putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME, instructionName)
                        .putExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NUMBER, instruction.getInstructionNumber()), null);
            }
        }

        result = true;

        return result;
    }

    private static void setStopped(boolean stopped) {
        InstructionsExecutor.stopped = stopped;
    }

    /**
     * <p> Returns ID of the queue that is being executed</p>
     *
     * @return queue ID
     */
    public static String getQueueId() { return queueId;}

    /**
     * <p> Returns current progress instruction</p>
     *
     * @return current progress instruction
     */
    public static int getCurrentProgressInstruction() { return currentProgressInstruction; }

    /**
     * <p> Returns the name of the current instruction, which is the name of the class of specific instruction</p>
     *
     * @return the name of the current instruction
     */
    public static String getCurrentInstructionName() { return currentInstructionName;}

    /**
     * <p> Returns total number of progress instructions in the current queue</p>
     *
     * @return total number of progress instructions in the current queue
     */
    public static int getTotalProgressInstructions() { return totalProgressInstructions; }

    /**
     * Polled by progress instructions during copies so they can abort early.
     */
    public static boolean isStopped() { return stopped; }

    /**
     * <p> Returns list of all pending queue Ids ({@link String})</p>
     *
     * @return list of all pending queue Ids ({@link String})
     */
    public static List<String> getQueueIdsPending() { return queueIdsPending; }

}
