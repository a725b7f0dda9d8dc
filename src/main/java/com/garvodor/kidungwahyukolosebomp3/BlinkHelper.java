package com.garvodor.kidungwahyukolosebomp3;

import android.os.Handler;

/**
 * Runs a task every intervalMillis while running is set. The owner posts runnable to start it and
 * removes it to stop it.
 */
final class BlinkHelper {

    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable runnable;

    BlinkHelper(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
