package com.mivorio.dev920356.app1063314;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start() until stop().
 */
public class BlinkTimer implements Runnable {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
