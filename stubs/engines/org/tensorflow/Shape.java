package org.tensorflow;

/**
 * Stand-in for TensorFlow's tensor shape.
 */
public class Shape {
    private final long[] dims;

    Shape(long[] dims) {
        this.dims = dims;
    }

    public long size(int i) {
        return dims[i];
    }
}
