package com.draritro.mlbench;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;

import org.tensorflow.Operation;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

@SuppressWarnings("WeakerAccess")
public class InferenceRuntimeTfMobile extends InferenceRuntimeBase implements InferenceRuntime {
    private static final String TAG = "InferenceRuntimeTfMobile";

    private static final int MAX_RESULTS = 10;
    private static final float THRESHOLD = 0.1f;
    private long mExecTime;
    private int inputSize;
    private int imageMean;
    private float imageStd;

    // Config values.
    private String inputName;
    private String outputName;

    // Pre-allocated buffers.
    private Vector<String> labels = new Vector<>();
    private int[] intValues;
    private float[] floatValues;
    private float[] outputs;
    private String[] outputNames;

    private boolean logStats = false;

    private TensorFlowInferenceInterface inferenceInterface;

    private InferenceRuntimeTfMobile() {

    }

    public static InferenceRuntime create(Activity act, NeuralNet nn) throws IOException {
        AssetManager assetManager = act.getAssets();

        InferenceRuntimeTfMobile tM = new InferenceRuntimeTfMobile();
        tM.init(tM, act, nn);

        tM.inputName = nn.getInputName();
        tM.outputName = nn.getOutputName();

        tM.inferenceInterface = new TensorFlowInferenceInterface(assetManager, nn.getNetAssetName());

        final Operation operation = tM.inferenceInterface.graphOperation(nn.getOutputName());
        // The class count is dimension 1 of output 0. For example, shape [1, 1001] gives 1001
        // outputs.
        final int numClasses = (int) operation.output(0).shape().size(1);
        Log.i(TAG, "Read " + tM.mLabelList.size() + " labels, output layer size is " + numClasses);

        // Ideally, inputSize could have been retrieved from the shape of the input operation.  Alas,
        // the placeholder node for input in the graphdef typically used does not specify a shape, so it
        // must be passed in as a parameter.
        tM.inputSize = nn.getInputSize();
        tM.imageMean = nn.getImageMean();
        tM.imageStd = nn.getImageStd();

        tM.outputNames = new String[]{nn.getOutputName()};
        // Sized for a square input. With inputSize 224 that is 50176 pixels and 150528 floats, so
        // the bitmap must be exactly inputSize by inputSize.
        tM.intValues = new int[nn.getInputSize() * nn.getInputSize()];
        tM.floatValues = new float[nn.getInputSize() * nn.getInputSize() * 3];
        tM.outputs = new float[numClasses];

        return tM;
    }

    public List<Classifier.Recognition> recognizeImage(final Bitmap bitmap) {
        // Preprocess the image data from 0-255 int to normalized float based
        // on the provided parameters.
        Trace.beginSection("recognizeImage");

        Trace.beginSection("preprocessBitmap");
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int i = 0; i < intValues.length; ++i) {
            final int val = intValues[i];
            // Channels are interleaved per pixel as R, G, B, each normalized as (v - imageMean) /
            // imageStd.
            floatValues[i * 3 + 0] = (((val >> 16) & 0xFF) - imageMean) / imageStd;
            floatValues[i * 3 + 1] = (((val >> 8) & 0xFF) - imageMean) / imageStd;
            floatValues[i * 3 + 2] = ((val & 0xFF) - imageMean) / imageStd;
        }
        Trace.endSection();

        // Copy the input data into TensorFlow.
        Trace.beginSection("feed");
        inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);
        Trace.endSection();

        // Run the inference call.
        Trace.beginSection("run");
        long start_ms = SystemClock.uptimeMillis();
        inferenceInterface.run(outputNames, logStats);
        long end_ms = SystemClock.uptimeMillis();
        Trace.endSection();

        mExecTime = end_ms - start_ms;

        // Copy the output Tensor back into the output array.
        Trace.beginSection("fetch");
        inferenceInterface.fetch(outputName, outputs);
        Trace.endSection();
        Log.e(TAG, outputs.toString());

        // Find the best classifications.
        PriorityQueue<Classifier.Recognition> pq =
            new PriorityQueue<>(
                3,
                new Comparator<Classifier.Recognition>() {
                 @Override
                 public int compare(Classifier.Recognition lhs, Classifier.Recognition rhs) {
                     return Float.compare(rhs.getConfidence(), lhs.getConfidence());
                 }
                });

        for (int i = 0; i < outputs.length; ++i) {
            // Only scores strictly above 0.1 are kept, and at most 10 are returned.
            if (outputs[i] > THRESHOLD) {
                pq.add(
                    new Classifier.Recognition("" + i, mLabelList.size() > i ? mLabelList.get(i) : "unknown", outputs[i], null));
            }
        }
        final ArrayList<Classifier.Recognition> recognitions = new ArrayList<>();
        int recognitionsSize = Math.min(pq.size(), MAX_RESULTS);
        for (int i = 0; i < recognitionsSize; ++i) {
            recognitions.add(pq.poll());
        }
        Trace.endSection();
        return recognitions;
    }

    @Override
    public InferenceResult run(Bitmap bitmap) {

        List<Classifier.Recognition> results = recognizeImage(bitmap);
        // If no score passes THRESHOLD nothing is recognised: the answer is class -1, "unknown",
        // which matches no image, so the image counts as a miss.
        if (results.isEmpty()) results.add(new Classifier.Recognition("-1", "unknown", 0f, null));
        mNeuralNet.result.labelNum = Integer.parseInt(results.get(0).getId());
        mNeuralNet.result.label = results.get(0).getTitle();
        mNeuralNet.result.text = results.get(0).getTitle();
        // Slots past the last recognition get a fresh entry, so no earlier image's class stays.
        for (int i = 0; i < mNeuralNet.result.topResults.length; i++) {
            InferenceResult.TopResult top = mNeuralNet.result.topResults[i] = new InferenceResult.TopResult();
            if (i < results.size()) {
                top.labelNum = Integer.parseInt(results.get(i).getId());
                top.label = results.get(i).getTitle();
                top.prob = results.get(i).getConfidence();
            }
        }
        mNeuralNet.result.execTime = mExecTime;

        return mNeuralNet.result;
    }

    @Override
    public void close() {
        inferenceInterface.close();
    }

}
