/*
 * Repeats a task on the main looper at a fixed half-second interval until its owner clears
 * running.
 */
package com.calsavia.simi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delay ms on the main thread while running is true. The owner posts runnable
 * once and sets running; runnable then posts itself again after each run.
 */
final class DelayedHider {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delay = 500L;
    final Runnable runnable;

    DelayedHider(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // running is read after the task, so a task that clears it ends the repetition at
                // once. Clearing it elsewhere lets an already posted run happen one more time.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
