package org.tensorflow.lite;

import org.tensorflow.lite.gpu.GpuDelegate;

import java.nio.ByteBuffer;
import java.util.Map;

import standin.JsonModel;

/**
 * Stand-in for TensorFlow Lite's Interpreter, which cannot run here: it runs a model file in the
 * stand-ins' JSON format (see standin.JsonModel). The input buffer holds 4-byte floats, or one
 * byte a value (0..255) for a quantized model. The output's type picks the work: [1][classes]
 * class scores (bytes 0..255 when quantized), [1][H][W][C] a generated image (the input
 * inverted), or, through runForMultipleInputsOutputs, one detection.
 */
public class Interpreter {
    private final JsonModel model;

    public Interpreter(ByteBuffer modelBuffer) {
        this(modelBuffer, new Options());
    }

    public Interpreter(ByteBuffer modelBuffer, Options options) {
        model = JsonModel.read(modelBuffer);
    }

    public void setUseNNAPI(boolean useNNAPI) {
    }

    public void setNumThreads(int numThreads) {
    }

    private boolean isQuantized(ByteBuffer input) {
        return input.capacity() == model.inputSize();
    }

    /** The span of the input's values: 0..255 when quantized, else normalised floats. */
    private float range(ByteBuffer input) {
        return isQuantized(input) ? 255f : JsonModel.FLOAT_RANGE;
    }

    private float[] values(ByteBuffer input) {
        ByteBuffer b = input.duplicate().order(input.order());
        b.rewind();
        boolean quantized = isQuantized(input);
        float[] values = new float[model.inputSize()];
        for (int i = 0; i < values.length; i++) {
            values[i] = quantized ? (b.get() & 0xFF) : b.getFloat();
        }
        return values;
    }

    public void run(Object input, Object output) {
        long start = System.nanoTime();
        float[] values = values((ByteBuffer) input);
        if (output instanceof float[][][][] || output instanceof byte[][][][]) {
            Object[] rows = ((Object[][]) output)[0];
            int n = 0;
            for (Object row : rows) {
                for (Object pixel : (Object[]) row) {
                    if (pixel instanceof float[]) {
                        float[] p = (float[]) pixel;
                        for (int c = 0; c < p.length; c++) p[c] = -values[n++];
                    } else {
                        byte[] p = (byte[]) pixel;
                        for (int c = 0; c < p.length; c++) p[c] = (byte) (255 - values[n++]);
                    }
                }
            }
        } else {
            float[] scores = model.scores(model.mean(values), range((ByteBuffer) input));
            for (int k = 0; k < scores.length; k++) {
                if (output instanceof float[][]) {
                    ((float[][]) output)[0][k] = scores[k];
                } else {
                    ((byte[][]) output)[0][k] = (byte) Math.round(scores[k] * 255);
                }
            }
        }
        JsonModel.advanceClock(start);
    }

    /**
     * Outputs 0 to 3: boxes [1][N][4] (top, left, bottom, right), classes [1][N] (the class
     * index less one: labels files start with a background line), scores [1][N] and the count.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        long start = System.nanoTime();
        ByteBuffer input = (ByteBuffer) inputs[0];
        float[] detection = model.detect(values(input), range(input));
        float[] box = ((float[][][]) outputs.get(0))[0][0];
        System.arraycopy(detection, 0, box, 0, 4);
        ((float[][]) outputs.get(1))[0][0] = detection[4] - 1;
        ((float[][]) outputs.get(2))[0][0] = detection[5];
        ((float[]) outputs.get(3))[0] = 1;
        JsonModel.advanceClock(start);
    }

    public void close() {
    }

    public static class Options {
        public Options addDelegate(GpuDelegate delegate) {
            return this;
        }
    }
}
