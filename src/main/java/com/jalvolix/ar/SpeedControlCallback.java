package com.jalvolix.ar;

import android.os.SystemClock;

/**
 * Paces decoded frames: preRender holds each frame until its turn at the fixed playback rate, so
 * frames leave no faster than that rate.
 */
class SpeedControlCallback {

    private long frameDurationNanos;

    /** The turn of the previous frame; 0 before the first frame. */
    private long previousTurnNanos;

    void setFixedPlaybackRate(int fps) {
        // An fps of 0 throws ArithmeticException. Example: 60 fps gives 16,666,666 ns per frame.
        frameDurationNanos = 1_000_000_000L / fps;
    }

    /** Waits until one frame duration after the previous frame's turn; a late frame goes at once. */
    void preRender(long presentationTimeUs) {
        long now = System.nanoTime();
        long turn = previousTurnNanos + frameDurationNanos;
        if (previousTurnNanos != 0 && now < turn) {
            // Rounds up to whole milliseconds, so the sleep never ends early. Example: 1.2 ms left
            // sleeps 2 ms.
            SystemClock.sleep((turn - now + 999_999) / 1_000_000);
            // The next turn counts from the scheduled time, not from the wake-up, so oversleep
            // does not add up.
            now = turn;
        }
        previousTurnNanos = now;
    }

    /** Nothing is left to do once the frame is released. */
    void postRender() {
    }
}
