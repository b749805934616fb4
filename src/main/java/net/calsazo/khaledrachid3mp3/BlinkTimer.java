/*
 * Runs a task on the main thread every half second until stop(). Each tick runs the task and then
 * posts itself again, so the repeating chain lives only in the handler's queue.
 */
package net.calsazo.khaledrachid3mp3;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop. */
public class BlinkTimer {

    /**
     * The delay between one run of the task and the next; the first run waits for none.
     */
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task means a task that throws ends the chain.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clears any tick already queued first, so calling start() twice still leaves one chain.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
