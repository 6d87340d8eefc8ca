package com.qualcomm.qti.snpe;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import standin.JsonModel;

/**
 * Stand-in for an SNPE network (see SNPE): execute gives the output tensor of class scores
 * computed from the input tensor's normalised floats.
 */
public class NeuralNetwork {
    public enum Runtime { CPU, GPU, GPU_FLOAT16, DSP }

    private final JsonModel model;

    NeuralNetwork(JsonModel model) {
        this.model = model;
    }

    public String getModelVersion() {
        return "1";
    }

    public Set<String> getInputTensorsNames() {
        return Collections.singleton(model.input);
    }

    public Map<String, int[]> getInputTensorsShapes() {
        return Collections.singletonMap(model.input, model.shape);
    }

    public Set<String> getOutputLayers() {
        return Collections.singleton(model.output);
    }

    public FloatTensor createFloatTensor(int... shape) {
        return new FloatTensor(shape);
    }

    public Map<String, FloatTensor> execute(Map<String, FloatTensor> inputs) {
        long start = System.nanoTime();
        float[] values = new float[model.inputSize()];
        FloatTensor input = inputs.get(model.input);
        input.read(values, 0, values.length);
        float[] scores = model.scores(model.mean(values), JsonModel.FLOAT_RANGE);
        FloatTensor output = new FloatTensor(1, scores.length);
        output.write(scores, 0, scores.length);
        JsonModel.advanceClock(start);
        return Collections.singletonMap(model.output, output);
    }

    /** Frees the network; here it holds no native resources, so there is nothing to free. */
    public void release() {
    }
}
