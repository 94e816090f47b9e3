package com.jalvolix.ar;

/** Size of a camera image in pixels. */
class CameraSize {
    /**
     * Fields are package-visible and mutable, and nothing here validates them.
     */
    int width;
    int height;

    CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
