package standin;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in, not a real engine: the one plain model format that the TensorFlow Lite, TensorFlow
 * Mobile and SNPE stand-ins read, and the work they do with it. A model file holds
 * {"input": "input", "output": "output", "shape": [1, H, W, C], "classes": [[c0, c1, c2], ...]}:
 * for each output class, the mean of each input channel that stands for it, in the model's own
 * input scale. Inputs are H x W pixels of C interleaved values, row by row.
 */
public final class JsonModel {
    /** How fast a class's score falls with the distance, measured in input ranges. */
    private static final float SHARPNESS = 20f;
    /** The range of normalised float inputs, (v - 128) / 128: -1 to 1. */
    public static final float FLOAT_RANGE = 2f;

    public final String input;
    public final String output;
    public final int[] shape;
    public final float[][] classes;

    public JsonModel(String text) {
        try {
            JSONObject o = new JSONObject(text);
            input = o.getString("input");
            output = o.getString("output");
            JSONArray s = o.getJSONArray("shape");
            shape = new int[s.length()];
            for (int i = 0; i < shape.length; i++) shape[i] = s.getInt(i);
            JSONArray c = o.getJSONArray("classes");
            classes = new float[c.length()][];
            for (int k = 0; k < classes.length; k++) {
                JSONArray e = c.getJSONArray(k);
                classes[k] = new float[e.length()];
                for (int i = 0; i < e.length(); i++) classes[k][i] = (float) e.getDouble(i);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Not a model file: " + e.getMessage());
        }
    }

    public static JsonModel read(InputStream in) throws IOException {
        return new JsonModel(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    public static JsonModel read(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.capacity()];
        ByteBuffer b = buffer.duplicate();
        b.rewind();
        b.get(bytes);
        return new JsonModel(new String(bytes, StandardCharsets.UTF_8));
    }

    /** Number of values in one input. */
    public int inputSize() {
        int n = 1;
        for (int d : shape) n *= d;
        return n;
    }

    /** Per-channel mean of the pixels of rows top..bottom and columns left..right (inclusive). */
    public float[] mean(float[] values, int top, int left, int bottom, int right) {
        int width = shape[2], depth = shape[3];
        float[] mean = new float[depth];
        for (int r = top; r <= bottom; r++)
            for (int c = left; c <= right; c++)
                for (int ch = 0; ch < depth; ch++)
                    mean[ch] += values[(r * width + c) * depth + ch];
        int count = (bottom - top + 1) * (right - left + 1);
        for (int ch = 0; ch < depth; ch++) mean[ch] /= count;
        return mean;
    }

    /** Per-channel mean of the whole input. */
    public float[] mean(float[] values) {
        return mean(values, 0, 0, shape[1] - 1, shape[2] - 1);
    }

    /** Class scores, summing to 1, falling with the distance of mean to each class's entry. */
    public float[] scores(float[] mean, float range) {
        float[] scores = new float[classes.length];
        float sum = 0;
        for (int k = 0; k < classes.length; k++) {
            double d2 = 0;
            for (int ch = 0; ch < mean.length; ch++) {
                d2 += (mean[ch] - classes[k][ch]) * (mean[ch] - classes[k][ch]);
            }
            scores[k] = (float) Math.exp(-SHARPNESS * Math.sqrt(d2) / range);
            sum += scores[k];
        }
        for (int k = 0; k < classes.length; k++) scores[k] /= sum;
        return scores;
    }

    private static int argmax(float[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) if (values[i] > values[best]) best = i;
        return best;
    }

    /**
     * The box around the pixels that differ from the corner pixel, as normalised top, left,
     * bottom, right, then the nearest class to the box's mean and that class's score.
     */
    public float[] detect(float[] values, float range) {
        int height = shape[1], width = shape[2], depth = shape[3];
        int top = height, left = width, bottom = -1, right = -1;
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                for (int ch = 0; ch < depth; ch++) {
                    if (values[(r * width + c) * depth + ch] != values[ch]) {
                        top = Math.min(top, r);
                        bottom = Math.max(bottom, r);
                        left = Math.min(left, c);
                        right = Math.max(right, c);
                        break;
                    }
                }
            }
        }
        if (bottom < 0) return new float[] {0, 0, 0, 0, 0, 0};
        float[] scores = scores(mean(values, top, left, bottom, right), range);
        int k = argmax(scores);
        return new float[] {top / (float) height, left / (float) width,
                (bottom + 1) / (float) height, (right + 1) / (float) width, k, scores[k]};
    }

    /** Advances the host's clock by the real time since startNanos, at least 1 ms; returns it. */
    public static long advanceClock(long startNanos) {
        long ms = Math.max(1, (System.nanoTime() - startNanos) / 1000000);
        SystemClock.sleep(ms);
        return ms;
    }
}
