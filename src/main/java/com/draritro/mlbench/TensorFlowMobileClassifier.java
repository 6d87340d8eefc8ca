/*
 * Classifies an image with a TensorFlow Mobile graph loaded from assets. create reads the label
 * file and opens the graph, then takes the output width from the output operation's shape and
 * allocates the buffers, sized from the net's square input size. recognizeImage normalizes the
 * bitmap's RGB, feeds it as a [1, size, size, 3] tensor and times the run. It then fetches the
 * scores and returns up to ten labelled hits above 0.1, best first. classifyImage keeps the top
 * hit and writes it, with the run time, into the NeuralNet's shared result object.
 */
package com.draritro.mlbench;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;

import org.tensorflow.Operation;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorFlowMobileClassifier implements Classifier {
  private static final String TAG = "TensorFlowMobileClassifier";
  /**
   * The net this classifier was created for; classifyImage writes into its result.
   */
  private NeuralNet mNeuralNet;

  /**
   * A score must be strictly greater than this to be reported, and at most MAX_RESULTS scores are
   * returned.
   */
  private static final float THRESHOLD = 0.1f;
  private static final int MAX_RESULTS = 10;

  private String inputName;
  private String outputName;

  /**
   * Milliseconds spent in the last inferenceInterface.run, measured with uptimeMillis;
   * classifyImage copies this into the result.
   */
  private long mExecTime;

  private TensorFlowMobileClassifier() {}

  private int inputSize;
  private int imageMean;
  private float imageStd;

  // Pre-allocated buffers.
  private Vector<String> labels = new Vector<>();
  /**
   * intValues holds one packed ARGB pixel per entry, floatValues holds three normalized channels
   * per pixel, and outputs holds one score per class.
   */
  private int[] intValues;
  private float[] floatValues;
  private float[] outputs;
  private String[] outputNames;

  private boolean logStats = false;

  private TensorFlowInferenceInterface inferenceInterface;

  /**
   * Initializes a native TensorFlow session for classifying images.
   *
   * @param assetManager The asset manager to be used to load assets.
   * @param neuralNet NeuralNet info
   */
  public static Classifier create(AssetManager assetManager, NeuralNet neuralNet) {
    TensorFlowMobileClassifier c = new TensorFlowMobileClassifier();

    c.mNeuralNet = neuralNet;

    c.inputName = c.mNeuralNet.getInputName();
    c.outputName = c.mNeuralNet.getOutputName();

    // Read the label names into memory.
    Log.i(TAG, "Reading labels from: " + neuralNet.getLabelAssetName());
    BufferedReader br = null;
    try {
      // Each line of the label file is one label, so line i names output index i; any read failure
      // stops creation with a RuntimeException.
      br = new BufferedReader(new InputStreamReader(assetManager.open(neuralNet.getLabelAssetName())));
      String line;
      while ((line = br.readLine()) != null) {
        c.labels.add(line);
      }
      br.close();
    } catch (IOException e) {
      throw new RuntimeException("Problem reading label file!" , e);
    }

    c.inferenceInterface = new TensorFlowInferenceInterface(assetManager, neuralNet.getNetAssetName());

    // Pre-allocate buffers.
    Operation operation = c.inferenceInterface.graphOperation(neuralNet.getOutputName());
    // The output width is dimension 1 of the output operation's first output, for example 1001 for
    // a [1, 1001] score tensor; it sizes outputs no matter how many labels were read.
    int outputSize = (int)operation.output(0).shape().size(1);

    Log.i(TAG, "Read " + c.labels.size() + " labels, output layer size is " + outputSize);
    c.inputSize = neuralNet.getInputSize();
    c.imageMean = neuralNet.getImageMean();
    c.imageStd = neuralNet.getImageStd();

    //Pre-allocate buffers.
    c.outputNames = new String[] {neuralNet.getOutputName()};
    // getInputSize is 0 for a net that is not square, which leaves these buffers empty; a side of
    // 224 gives 50176 pixels and 150528 floats.
    c.intValues = new int[neuralNet.getInputSize() * neuralNet.getInputSize()];
    c.floatValues = new float[neuralNet.getInputSize() * neuralNet.getInputSize() * 3];
    c.outputs = new float[outputSize];

    return c;
  }

  @Override
  public List<Recognition> recognizeImage(Bitmap bitmap) {
    // Preprocess the image data from 0-255 int to normalized float based
    // on the provided parameters.
    Trace.beginSection("recognizeImage");

    Trace.beginSection("preprocessBitmap");
    // Reads the bitmap row by row, with its own width as the stride; the bitmap must already be
    // inputSize square so that it fills intValues exactly.
    bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    for (int i = 0; i < intValues.length; ++i) {
      final int val = intValues[i];
      // Channels come from the packed ARGB int: red from bits 16-23, green from 8-15, blue from
      // 0-7, and alpha is dropped; with mean 128 and std 128, a red value of 255 becomes (255 -
      // 128) / 128 = 0.9921875.
      floatValues[i * 3 + 0] = (((val >> 16) & 0xFF) - imageMean) / imageStd;
      floatValues[i * 3 + 1] = (((val >> 8) & 0xFF) - imageMean) / imageStd;
      floatValues[i * 3 + 2] = ((val & 0xFF) - imageMean) / imageStd;
    }
    Trace.endSection();

    // Copy the input data into TensorFlow.
    Trace.beginSection("feed");
    // The shape is batch 1, height and width inputSize and 3 channels, which matches the
    // interleaved RGB layout built above.
    inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);
    Trace.endSection();

    // Run the inference call.
    Trace.beginSection("run");

    // Only the run call is timed, not preprocessing, feed or fetch.
    long startTime = SystemClock.uptimeMillis();
    inferenceInterface.run(outputNames, logStats);
    long endTime = SystemClock.uptimeMillis();

    Trace.endSection();

    mExecTime = endTime - startTime;

    // Copy the output Tensor back into the output array.
    Trace.beginSection("fetch");
    inferenceInterface.fetch(outputName, outputs);
    Trace.endSection();

    // Find the best classifications.
    PriorityQueue<Recognition> pq =
        new PriorityQueue<Recognition>(
            3,
            new Comparator<Recognition>() {
              @Override
              public int compare(Recognition lhs, Recognition rhs) {
                // The arguments are swapped so that higher confidence comes first; 3 is only the
                // starting capacity, and the queue grows beyond it.
                return Float.compare(rhs.getConfidence(), lhs.getConfidence());
              }
            });
    for (int i = 0; i < outputs.length; ++i) {
      // Scores of exactly 0.1 are dropped; the id is the output index as text, and the title
      // becomes "unknown" when the label file has fewer lines than there are outputs.
      if (outputs[i] > THRESHOLD) {
        pq.add(
            new Recognition(
                "" + i, labels.size() > i ? labels.get(i) : "unknown", outputs[i], null));
      }
    }
    final ArrayList<Recognition> recognitions = new ArrayList<Recognition>();
    // Polling returns the hits in descending confidence, capped at ten, so 14 hits above the
    // threshold return only the top 10.
    int recognitionsSize = Math.min(pq.size(), MAX_RESULTS);
    for (int i = 0; i < recognitionsSize; ++i) {
      recognitions.add(pq.poll());
    }
    Trace.endSection();
    return recognitions;
  }

  @Override
  public InferenceResult classifyImage(Bitmap bitmap) {
    List<Recognition> result = recognizeImage(bitmap);

    // With no score above THRESHOLD nothing is recognised: the answer is class -1, "unknown".
    if (result.isEmpty()) result.add(new Recognition("-1", "unknown", 0f, null));
    // Element 0 is the highest-scoring hit, and its id is a decimal index or -1, so parseInt
    // succeeds. The shared object is changed in place and returned, so earlier references to it
    // see the new values.
    mNeuralNet.result.labelNum = Integer.parseInt(result.get(0).getId());
    mNeuralNet.result.label = result.get(0).getTitle();
    mNeuralNet.result.text = result.get(0).getTitle();
    mNeuralNet.result.execTime = mExecTime;

    return mNeuralNet.result;
  }

  @Override
  public void enableStatLogging(boolean debug) {
    // Takes effect at the next recognizeImage, which passes the flag to run.
    logStats = debug;
  }

  @Override
  public String getStatString() {
    return inferenceInterface.getStatString();
  }

  @Override
  public void close() {
    inferenceInterface.close();
  }
}
