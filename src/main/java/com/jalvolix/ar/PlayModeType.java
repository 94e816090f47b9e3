package com.jalvolix.ar;

/**
 * Defines the type of play mode.
 * @hide
 */
public enum PlayModeType {
    Camera(0),

    Video(1);

    private int value;

    /**
     * The int value is what getValue returns, so Camera maps to 0 and Video to 1.
     */
    PlayModeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
