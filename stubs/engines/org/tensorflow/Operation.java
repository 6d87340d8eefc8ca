package org.tensorflow;

/**
 * Stand-in for TensorFlow's graph operation: only the shape of its output.
 */
public class Operation {
    private final long[] shape;

    public Operation(long[] shape) {
        this.shape = shape;
    }

    public Output output(int index) {
        return new Output(shape);
    }
}
