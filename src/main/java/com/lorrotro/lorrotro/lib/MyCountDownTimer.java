/*
 * Schedules a chain of runnables on the main looper: start fixes an end time from the current
 * length, each tick reports the time left and reposts itself, and the chain ends with onFinish or
 * is dropped by cancel.
 */
package com.lorrotro.lorrotro.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts down on the main thread: onTick each interval with the time left, onFinish at the end.
 * Unlike android.os.CountDownTimer, setMillisInFuture sets the length of the next start.
 */
public abstract class MyCountDownTimer {
    private long millisInFuture;
    private final long countDownInterval;
    private long stopTimeInFuture;
    private boolean cancelled;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag catches a cancel made inside onTick, after which the repost below would
            // otherwise keep the chain alive.
            if (cancelled) {
                return;
            }
            // elapsedRealtime is monotonic, so changing the wall clock neither stretches nor cuts
            // the countdown.
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish();
            } else {
                onTick(millisLeft);
                // The next wait is cut to the time left, so 2500 ms with a 1000 ms interval ticks
                // at 2500, 1500 and 500, then finishes 500 ms later.
                handler.postDelayed(this, Math.min(millisLeft, countDownInterval));
            }
        }
    };

    public MyCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public void setMillisInFuture(long millisInFuture) {
        this.millisInFuture = millisInFuture;
    }

    public final void cancel() {
        cancelled = true;
        handler.removeCallbacks(tick);
    }

    public final MyCountDownTimer start() {
        cancelled = false;
        // Dropping a queued tick first keeps a restart from running two chains at once.
        handler.removeCallbacks(tick);
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        // Posting rather than running makes the first onTick arrive on the main looper, with the
        // full length left.
        handler.post(tick);
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
