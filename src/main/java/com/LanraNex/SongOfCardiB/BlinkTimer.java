/*
 * Repeats an action on the main thread by having a Runnable repost itself to a main-looper Handler
 * after each run, for as long as running stays set.
 */
package com.LanraNex.SongOfCardiB;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while running is set. The caller starts it by posting runnable
 * and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    public BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Checked after the action, so clearing running lets the current run finish and
                // ends the chain there.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
