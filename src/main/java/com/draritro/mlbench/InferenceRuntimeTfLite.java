/*
 * Runs a TensorFlow Lite model on Android bitmaps and fills the InferenceResult held by
 * mNeuralNet. create maps the model asset into an Interpreter, optionally behind a GPU delegate,
 * then sets NNAPI use and the CPU thread count. run packs the bitmap into the inherited imgData
 * buffer, times one inference and decodes the outputs for an object detection, GAN or
 * classification model. The probability arrays, label list and label queues it reads are inherited
 * from InferenceRuntimeBase. close releases the interpreter and delegate, after which run only
 * reports an uninitialized classifier.
 */
package com.draritro.mlbench;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public class InferenceRuntimeTfLite extends InferenceRuntimeBase implements InferenceRuntime {

    private static final String TAG = "MLBench";
    /**
     * Sets the size of every detection output array and the number of recognitions built per run,
     * so the model's detection outputs must have this many rows.
     */
    private static final int NUM_DETECTIONS = 10;   // For object detection
    private static final int NUM_THREADS = 4;

    // Pre-allocated buffers.
    private float[][][] outputLocations; // for Object detection models
    private float[  ][] outputClasses; // for Object detection models
    private float[  ][] outputScores; // for Object detection models
    private float[] numDetections; // for Object detection models


    private Interpreter tflite;
    /**
     * Float inputs map each 0..255 channel to (v - 128) / 128, so 0 becomes -1.0 and 255 becomes
     * 0.9921875.
     */
    private static final int IMAGE_MEAN = 128;
    private static final float IMAGE_STD = 128.0f;

    /**
     * Set only when create is asked for the GPU; null means no delegate is in use and close skips
     * it.
     */
    private GpuDelegate delegate;

    InferenceRuntimeTfLite() {
    }

    /**
     * An IOException comes from loading the model asset or, with useGPU, from a model the delegate
     * rejects. NNAPI and the thread count are applied to the built interpreter, not through the
     * options.
     */
    public static InferenceRuntime create(Activity act, NeuralNet nn, boolean useNNAPI, boolean useGPU) throws IOException {
        InferenceRuntimeTfLite tL = new InferenceRuntimeTfLite();
        tL.init(tL, act, nn);

        MappedByteBuffer modelFile = tL.loadModelFile(act, nn.getNetAssetName());
        Log.e(TAG, "Is Model loaded : " + Boolean.toString(modelFile.isLoaded()) );
        Log.e(TAG, "MappedByteBuffer:" + modelFile.toString());

        Interpreter.Options options = (new Interpreter.Options());
        if (useGPU == true) {
            tL.delegate = new GpuDelegate();
            options.addDelegate(tL.delegate);
            // A model that the delegate cannot take fails here: the delegate is released and the
            // failure goes to the caller as a failed create.
            try {
                tL.tflite =  new Interpreter(modelFile, options);
            } catch (IllegalArgumentException e) {
                tL.delegate.close();
                throw new IOException(e);
            }
        } else {
            tL.tflite =  new Interpreter(modelFile);
        }

        // Set ANN
        tL.tflite.setUseNNAPI(useNNAPI);
        // Set number of CPU threads
        tL.tflite.setNumThreads(NUM_THREADS);
        Log.e(TAG, "Set useNNAPI: " + String.valueOf(useNNAPI));
        Log.e(TAG, "tflite=" + tL.tflite.toString());

        Log.e(TAG, "nn.input_type=" + nn.getInputType());
        Log.e(TAG, "nn.inference_type=" + nn.getInfType());

        Log.i(TAG, "nn.getXres()=" + Integer.toString(nn.getXres()));
        Log.i(TAG, "nn.getYres()=" + Integer.toString(nn.getYres()));
        Log.i(TAG, "nn.getDepth()=" + Integer.toString(nn.getDepth()));
        Log.i(TAG, "nn.getDataSize()=" + Integer.toString(nn.getDataSize()));

        Log.d(TAG, "Created a Tensorflow Lite Image Classifier.");
        return tL;
    }

    @Override
    public InferenceResult run(Bitmap bitmap) {
        // tflite is null after close, so this path returns ret -1 without touching the input
        // buffer.
        if (tflite == null) {
            Log.e(TAG, "Image classifier has not been initialized; Skipped.");
            mNeuralNet.result.ret = -1;
            mNeuralNet.result.text ="Uninitialized Classifier.";
            return mNeuralNet.result;
        }

        // Conversion happens before start_ms is taken, so execTime covers only the interpreter
        // call.
        convertBitmapToByteBuffer(bitmap);

        long start_ms = 0;
        long end_ms = 0;
        long diff_ms;

        start_ms = SystemClock.uptimeMillis();

        // The same result object comes back on every call, and each branch overwrites only its own
        // fields, so fields set by another branch or an earlier run keep their values.
        if(mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.OBJECT_DETECTION) {
            // Fresh arrays on each call: [1][NUM_DETECTIONS][4] for boxes, [1][NUM_DETECTIONS] for
            // class ids and for scores, and one float for the count.
            outputLocations = new float[1][NUM_DETECTIONS][4];
            outputClasses = new float[1][NUM_DETECTIONS];
            outputScores = new float[1][NUM_DETECTIONS];
            numDetections = new float[1];

            Object[] inputArray = {imgData};
            // Keys are output tensor indices (0 boxes, 1 classes, 2 scores, 3 count), and the
            // interpreter writes each tensor into the array under its index.
            Map<Integer, Object> outputMap = new HashMap<>();
            outputMap.put(0, outputLocations);
            outputMap.put(1, outputClasses);
            outputMap.put(2, outputScores);
            outputMap.put(3, numDetections);
            try {
                // Restarted here so the timed span leaves out allocating the output arrays and the
                // map.
                start_ms = SystemClock.uptimeMillis();

                tflite.runForMultipleInputsOutputs(inputArray, outputMap);

                end_ms = SystemClock.uptimeMillis();
                diff_ms = end_ms - start_ms;

                // All NUM_DETECTIONS slots become recognitions, whatever numDetections reports and
                // however low a score is.
                mNeuralNet.result.recognitions = new ArrayList<InferenceResult.Recognition>(NUM_DETECTIONS);
                for (int i = 0; i < NUM_DETECTIONS; ++i) {
                    // Box rows are read as [top, left, bottom, right] in 0..1 and scaled to the
                    // input size; e.g. {0.1, 0.2, 0.5, 0.6} with Xres 300 and Yres 200 gives left
                    // 60, top 20, right 180, bottom 100.
                    final RectF detection =
                            new RectF(
                                    outputLocations[0][i][1] * mNeuralNet.getXres(),
                                    outputLocations[0][i][0] * mNeuralNet.getYres(),
                                    outputLocations[0][i][3] * mNeuralNet.getXres(),
                                    outputLocations[0][i][2] * mNeuralNet.getYres());

                    // The class id is truncated to int and shifted by one, so class 0 takes label
                    // list entry 1; an id at or above size-1 throws, which the catch below turns
                    // into ret -1.
                    InferenceResult.Recognition recognition = new InferenceResult.Recognition(
                            "" + i,
                            mLabelList.get((int)(outputClasses[0][i])+1),
                            outputScores[0][i],
                            detection);

                    mNeuralNet.result.recognitions.add(recognition);

                    mNeuralNet.result.execTime = diff_ms;
                    mNeuralNet.result.text = Long.toString(mNeuralNet.result.execTime) + "ms\n" + mNeuralNet.result.label;
                }
            } catch (Exception e) {
                // A failure returns ret -1: with NNAPI enabled NNAPI is named, else the exception.
                e.printStackTrace();
                if (mNeuralNet.useNNAPI) {
                    Log.e(TAG, "Error in NNAPI!");
                    mNeuralNet.result.ret = -1;
                    mNeuralNet.result.text ="NNAPI Not supported for this model!";
                    return mNeuralNet.result;
                }
                mNeuralNet.result.ret = -1;
                mNeuralNet.result.text = e.toString();
                return mNeuralNet.result;
            }
        }

        else if(mNeuralNet.getModelType() == NeuralNet.MODEL_TYPE.GAN) {
            // The result holds the same array objects the interpreter just filled, so the next GAN
            // run changes what an earlier result refers to.
            start_ms = SystemClock.uptimeMillis();
            if (mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                tflite.run(imgData, ganOutputFloat);
                mNeuralNet.result.ganOutputFloat = ganOutputFloat;
            } else {
                tflite.run(imgData, ganOutput);
                mNeuralNet.result.ganOutput = ganOutput;
            }

            end_ms = SystemClock.uptimeMillis();
            diff_ms = end_ms - start_ms;
            mNeuralNet.result.execTime = diff_ms;
        }

        else {
            start_ms = SystemClock.uptimeMillis();
            if (mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                // Float models write probabilities to labelProbArrayFloat; other models write
                // bytes to labelProbArray, which the helpers below scale to 0..1.
                tflite.run(imgData, labelProbArrayFloat);
            } else {
                tflite.run(imgData, labelProbArray);
            }

            end_ms = SystemClock.uptimeMillis();
            diff_ms = end_ms - start_ms;

            // Ties keep the lower index, and if every score is 0 the answer is label 0.
            mNeuralNet.result.labelNum = getTopLabelNum();
            mNeuralNet.result.label = mLabelList.get(mNeuralNet.result.labelNum);
            mNeuralNet.result.execTime = diff_ms;
            mNeuralNet.result.text = Long.toString(mNeuralNet.result.execTime) + "ms\n" + mNeuralNet.result.label;

            // Needs topResults to hold at least mNumResults entries and the label list to have at
            // least that many labels, since the queue is polled mNumResults times.
            populateResultTopKLabels();
        }

        // Only paths that reach here report ret 0; the detection catch returns earlier with -1.
        mNeuralNet.result.ret = 0;
        return mNeuralNet.result;
    }

    @Override
    public void close() {
        // The interpreter is closed before its delegate, so the delegate outlives every use by the
        // interpreter.
        tflite.close();
        if (delegate != null) {
            delegate.close();
        }

        // A later run sees null and reports an uninitialized classifier instead of calling the
        // closed interpreter.
        tflite = null;
    }

    private void convertBitmapToByteBuffer(Bitmap bitmap) {
        // With no input buffer nothing is written.
        if (imgData == null) {
            return;
        }
        ((Buffer) imgData).rewind();
        // Reads the whole bitmap row by row, so intValues must hold at least width*height ints;
        // the loop below consumes Xres*Yres of them in that order.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        long start_ms = SystemClock.uptimeMillis();

        // Convert the image to floating point.
        int pixel = 0;
        // The counter pixel, not i or j, picks each pixel, so the two loops only fix how many are
        // read: Xres*Yres.
        for (int i = 0; i < mNeuralNet.getXres(); ++i) {
            for (int j = 0; j < mNeuralNet.getYres(); ++j) {
                final int val = intValues[pixel++];
                if (mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                    // Channels go out red, green, blue: depth 3 or more writes all three, depth 2
                    // writes green and blue, and depth 1 writes only blue. E.g. val 0xFF8000FF as
                    // float gives 0.0, -1.0, 0.9921875.
                    if (mNeuralNet.getDepth() >= 3)
                        imgData.putFloat((((val >> 16) & 0xFF) -IMAGE_MEAN)/IMAGE_STD);
                    if (mNeuralNet.getDepth() >= 2)
                        imgData.putFloat((((val >> 8) & 0xFF) - IMAGE_MEAN)/IMAGE_STD);
                    imgData.putFloat(((val & 0xFF) - IMAGE_MEAN)/IMAGE_STD);
                } else {
                    // Quantized input takes the raw 0..255 channel bytes with no mean or scale.
                    if (mNeuralNet.getDepth() >= 3)
                        imgData.put((byte) ((val >> 16) & 0xFF));
                    if (mNeuralNet.getDepth() >= 2)
                        imgData.put((byte) ((val >> 8) & 0xFF));
                    imgData.put((byte) (val & 0xFF));
                }
            }
        }
        long end_ms = SystemClock.uptimeMillis();
        Log.d(TAG, "Timecost to put values into ByteBuffer: " + Long.toString(end_ms - start_ms));
    }

    private String getTopLabel() {
        sortedLabels.clear();
        for (int i = 0; i < mLabelList.size(); ++i) {
            float f = 0.0f;
            if (mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                f = labelProbArrayFloat[0][i];
            } else {
                f = (labelProbArray[0][i] & 0xff) / 255.0f;
            }
            sortedLabels.add(
                new AbstractMap.SimpleEntry<>(mLabelList.get(i), f));
            if (sortedLabels.size() > mNumResults) {
                sortedLabels.poll();
            }
        }
        return sortedLabels.poll().getKey();
    }

    /**
     * Linear scan for the highest score, with quantized bytes first scaled to 0..1 so both input
     * types compare alike.
     */
    private int getTopLabelNum() {
        int topLabelNum = 0;
        float topLabelProb = 0.0f;
        for (int i = 0; i < mLabelList.size(); ++i) {
            float f = 0.0f;
            if (mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                f = labelProbArrayFloat[0][i];
            } else {
                // & 0xff reads the byte as unsigned, so byte -1 counts as 255 and scales to 1.0,
                // and 0xC0 gives 192/255, about 0.753.
                f = (labelProbArray[0][i] & 0xff) / 255.0f;
            }
            if (f > topLabelProb) {
                topLabelProb = f;
                topLabelNum = i;
            }
        }
        return topLabelNum;
    }

    private void populateResultTopKLabels() {
        // Keeps only the mNumResults highest scores: whenever the queue grows past that size one
        // entry is polled off. Each label travels as its index in string form and is parsed back
        // below.
        sortedNumLabels.clear();
        for (int i = 0; i < mLabelList.size(); ++i) {
            float f = 0.0f;
            if (mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                f = labelProbArrayFloat[0][i];
            } else {
                f = (labelProbArray[0][i] & 0xff) / 255.0f;
            }
            sortedNumLabels.add(
                    new AbstractMap.SimpleEntry<>(Integer.toString(i), f));
            if (sortedNumLabels.size() > mNumResults) {
                sortedNumLabels.poll();
            }
        }
        // The queue yields the lowest score first, so fill the results from the back.
        for (int i = 0; i < mNumResults; ++i) {
            // E.g. with mNumResults 5 the first poll fills slot 4 and the last fills slot 0, so
            // slot 0 ends with the highest score.
            int j = mNumResults - i - 1;
            Map.Entry<String, Float> label = sortedNumLabels.poll();
            // Writes into the existing topResults entries, so they must already be allocated.
            mNeuralNet.result.topResults[j].labelNum = Integer.parseInt(label.getKey());
            mNeuralNet.result.topResults[j].label = mLabelList.get(mNeuralNet.result.topResults[j].labelNum);
            mNeuralNet.result.topResults[j].prob = label.getValue();
        }
    }

}
