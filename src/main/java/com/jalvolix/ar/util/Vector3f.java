/*
 * Immutable three-float vector with accessors and a dot product.
 */
package com.jalvolix.ar.util;

/** A three-component vector. */
public class Vector3f {

    private final float x;
    private final float y;
    private final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    /**
     * For example, (1,2,3)·(4,5,6) = 4 + 10 + 18 = 32.
     */
    public float dotProduct(Vector3f other) {
        return x * other.x + y * other.y + z * other.z;
    }
}
