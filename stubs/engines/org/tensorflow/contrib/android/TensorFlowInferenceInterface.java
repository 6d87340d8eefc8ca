package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tensorflow.Operation;

import standin.JsonModel;

/**
 * Stand-in for TensorFlow Mobile's inference interface, which cannot run here: it runs a model
 * file in the stand-ins' JSON format (see standin.JsonModel), read from the assets or else from
 * the file system. run computes the class scores of the fed normalised floats.
 */
public class TensorFlowInferenceInterface {
    private final JsonModel model;
    private float[] input;
    private float[] scores;
    private long lastRunMs;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        try (InputStream in = open(assetManager, model)) {
            this.model = JsonModel.read(in);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
    }

    private static InputStream open(AssetManager assetManager, String model) throws IOException {
        try {
            return assetManager.open(model);
        } catch (IOException e) {
            return new FileInputStream(model);
        }
    }

    public Operation graphOperation(String operationName) {
        if (!operationName.equals(model.output)) {
            throw new RuntimeException("Node '" + operationName + "' does not exist in model");
        }
        return new Operation(new long[] {1, model.classes.length});
    }

    public void feed(String inputName, float[] src, long... dims) {
        input = src.clone();
    }

    public void run(String[] outputNames, boolean enableStats) {
        long start = System.nanoTime();
        scores = model.scores(model.mean(input), JsonModel.FLOAT_RANGE);
        lastRunMs = JsonModel.advanceClock(start);
    }

    public void fetch(String outputName, float[] dst) {
        System.arraycopy(scores, 0, dst, 0, Math.min(scores.length, dst.length));
    }

    public String getStatString() {
        return "run: " + lastRunMs + " ms";
    }

    public void close() {
    }
}
