package com.jalvolix.ar;

/** Pixel format of a camera frame, as the engine numbers it. */
public enum ColorFormat {
    NONE(0),

    GRAY8(1),

    YUV420(2),

    YUV420sp(3),

    YUV420_888(4);

    /**
     * Codes are explicit rather than ordinals, so reordering the constants does not change them.
     */
    private int value;

    ColorFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
