/*
 * Drives one WaveView from a single looping animator whose value, 0 to 1, is written into the
 * view's wave shift on every frame.
 */
package com.lorrotro.lorrotro.Controller;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Moves a WaveView's wave along without end once started; starting it again does nothing.
 */
public class WaveHelper {
    private final ValueAnimator shiftAnimator = ValueAnimator.ofFloat(0f, 1f);

    public WaveHelper(final WaveView waveView) {
        // Repeating a one-second linear 0-to-1 run forever moves the wave by one full wavelength
        // each second at constant speed, with no jump at the wrap since a phase of 1 equals 0.
        shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shiftAnimator.setDuration(1000);
        shiftAnimator.setInterpolator(new LinearInterpolator());
        shiftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                waveView.setWaveShiftRatio((Float) animation.getAnimatedValue());
            }
        });
    }

    public void start() {
        // The guard keeps a second call from restarting the animator and snapping the wave back to
        // phase 0.
        if (!shiftAnimator.isStarted()) {
            shiftAnimator.start();
        }
    }
}
