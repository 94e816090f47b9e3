package com.jalvolix.ar;

/**
 * Paces decoded frames: preRender holds each frame until its turn at the fixed playback rate, so
 * frames leave no faster than that rate.
 */
class SpeedControlCallback {

    private long frameDurationNanos;

    /** When the previous frame was let through; 0 before the first frame. */
    private long previousFrameNanos;

    void setFixedPlaybackRate(int fps) {
        frameDurationNanos = 1_000_000_000L / fps;
    }

    /** Waits until one frame duration has passed since the previous frame was let through. */
    void preRender(long presentationTimeUs) {
        long now = System.nanoTime();
        if (previousFrameNanos != 0) {
            long due = previousFrameNanos + frameDurationNanos;
            while (now < due) {
                try {
                    Thread.sleep((due - now) / 1_000_000L, (int) ((due - now) % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                now = System.nanoTime();
            }
        }
        previousFrameNanos = now;
    }

    /** Nothing is left to do once the frame is released. */
    void postRender() {
    }
}
