package org.tensorflow.lite.gpu;

/**
 * Stand-in for TensorFlow Lite's GPU delegate: there is no GPU here, so the interpreter stand-in
 * runs the same work whether it is added or not.
 */
public class GpuDelegate {
    public void close() {
    }
}
