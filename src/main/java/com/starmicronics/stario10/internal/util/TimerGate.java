/*
 * A one-way flag that turns true either at once through trigger or after a delay on a daemon timer
 * thread; reset cancels any pending delay, installs a fresh timer and clears the flag.
 */
package com.starmicronics.stario10.internal.util;

import java.util.Timer;
import java.util.TimerTask;

public final class TimerGate {
    private Timer timer = new Timer(true);
    /**
     * Volatile so that a flag set on the timer thread is seen by threads polling isFired.
     */
    private volatile boolean fired;

    public TimerGate() {
    }

    private final void markFired() {
        this.fired = true;
    }

    public final boolean isFired() {
        return this.fired;
    }

    public final void trigger() {
        this.markFired();
    }

    public final void triggerAfter(long delay) {
        // The delay is clamped to zero because Timer.schedule rejects negative delays, so a delay
        // of -5 fires at once.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                markFired();
            }
        }, Math.max(delay, 0L));
    }

    public final void reset() {
        // A cancelled Timer accepts no new tasks, so a new one replaces it before the flag is
        // cleared.
        this.timer.cancel();
        this.timer = new Timer(true);
        this.fired = false;
    }
}
