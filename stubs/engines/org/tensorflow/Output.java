package org.tensorflow;

/**
 * Stand-in for TensorFlow's operation output: only its shape.
 */
public class Output {
    private final long[] shape;

    Output(long[] shape) {
        this.shape = shape;
    }

    public Shape shape() {
        return new Shape(shape);
    }
}
