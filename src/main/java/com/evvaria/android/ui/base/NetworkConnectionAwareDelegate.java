/*
 * Watches for a network connection on a Handler and tells a listener when one is found. run()
 * posts a RUN message. If there is no connection, a RUN reports failure once, and every RUN or
 * CHECK then queues another CHECK two seconds later. The first check that finds a connection
 * reports success and drops any queued RUN or CHECK. stop() posts STOP, which clears everything
 * queued on the handler, including a pending CHECK.
 */
package com.evvaria.android.ui.base;

import android.os.Handler;
import android.os.Message;

import com.evvaria.android.core.ConnectionUtils;

/**
 * Composite class for when network availability changes, so that fragments can react accordingly.
 */
public class NetworkConnectionAwareDelegate {

    /**
     * Gets every callback on the thread whose Looper backs connectionCheckingHandler.
     */
    private final NetworkConnectionListener networkConnectionListener;

    public interface NetworkConnectionListener {
        void onConnectionEstablished();
        void onConnectionFailed();
    }

    /**
     * Built with new Handler(Callback), so it binds to the Looper of the thread that runs the
     * constructor. That thread needs a Looper, and all checks and listener calls happen on it.
     */
    private Handler connectionCheckingHandler;

    /**
     * RUN comes from run(), STOP from stop(), and CHECK is the delayed retry the handler queues
     * for itself.
     */
    private static final int RUN = 1;
    private static final int STOP = 2;
    private static final int CHECK = 3;
    /**
     * Gap between retries while offline. Example: run() offline reports failure at once, then
     * checks again about every 2000 ms until connected or stopped.
     */
    private static final long CHECK_DELAY_MILLIS = 2000;

    public NetworkConnectionAwareDelegate(NetworkConnectionListener networkConnectionListener) {
        this.networkConnectionListener = networkConnectionListener;
        connectionCheckingHandler =
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // RUN and CHECK share one block. They differ only in whether a failure is
                        // reported.
                        switch (msg.what) {
                            case RUN:
                            case CHECK:
                            {
                                if (ConnectionUtils.hasConnection()) {
                                    NetworkConnectionAwareDelegate.this.networkConnectionListener.onConnectionEstablished();
                                    // Dropping the queued RUN and CHECK messages after a success
                                    // means the listener hears of it once and the retry loop ends.
                                    connectionCheckingHandler.removeMessages(RUN);
                                    connectionCheckingHandler.removeMessages(CHECK);
                                    return true;
                                } else {
                                    // Only a RUN reports failure; a CHECK that still finds no
                                    // connection reports nothing. Both queue one delayed CHECK,
                                    // so checking goes on until connected or stopped.
                                    if (msg.what == RUN) {
                                        NetworkConnectionAwareDelegate.this.networkConnectionListener.onConnectionFailed();
                                        connectionCheckingHandler.removeMessages(RUN);
                                    }
                                    // Clearing queued CHECKs before posting one keeps at most one
                                    // retry pending, even if run() was called several times.
                                    connectionCheckingHandler.removeMessages(CHECK);
                                    connectionCheckingHandler.sendEmptyMessageDelayed(CHECK, CHECK_DELAY_MILLIS);
                                    // With a plain Handler, returning false only passes the
                                    // message to Handler.handleMessage, which does nothing.
                                    return false;
                                }
                            }
                            case STOP: {
                                // A null token removes every queued message and callback, which
                                // ends the loop. STOP goes through the same queue, so a RUN posted
                                // before it is still handled first.
                                connectionCheckingHandler.removeCallbacksAndMessages(null);
                                return true;
                            }
                            default: return true;
                        }
                    }
                });
    }

    /**
     * The check is posted rather than done inline, so it runs on the handler's thread in queue
     * order, after any earlier RUN or STOP.
     */
    public void run() {
        connectionCheckingHandler.sendEmptyMessage(RUN);
    }

    public void stop() {
        connectionCheckingHandler.sendEmptyMessage(STOP);
    }
}
