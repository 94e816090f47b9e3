/*
 * Numeric results of an engine call; the tests compare getValue() with what the camera's start
 * returns.
 */
package com.jalvolix.ar;

/** Result of an engine call. */
public enum ResultCode {
    Success(0),

    CameraAlreadyOpened(1),

    UnknownError(2);

    private int value;

    ResultCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
