package com.draritro.mlbench;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one inference: a negative ret with text on failure, else the top label, the time
 * and the best results (classification), the recognitions (detection) or the generated image (GAN).
 */
public class InferenceResult {
    public int ret = 0;
    public String text = "";
    public String label = "";
    public int labelNum = 0;
    public long execTime = 0;
    public TopResult[] topResults;
    public List<Recognition> recognitions = new ArrayList<Recognition>();
    public float[][][][] ganOutputFloat = null;
    public byte[][][][] ganOutput = null;

    public InferenceResult(int size) {
        topResults = new TopResult[size];
        for (int i = 0; i < size; i++) {
            topResults[i] = new TopResult();
        }
    }

    /** One ranked class: its index in the labels, its label and its probability. */
    public static class TopResult {
        public int labelNum = 0;
        public String label = "";
        public float prob = 0f;
    }

    /** A detected object; the same thing as the classifiers' Recognition. */
    public static class Recognition extends Classifier.Recognition {
        public Recognition(String id, String title, Float confidence, RectF location) {
            super(id, title, confidence, location);
        }
    }
}
