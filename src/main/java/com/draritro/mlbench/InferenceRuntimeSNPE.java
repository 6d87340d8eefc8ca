/*
 * Runs image classification through the SNPE library. create builds an instance, runs the shared
 * init, then configures a network builder with a DSP, GPU, CPU fallback order, narrowed to one
 * runtime when the net names a preferred accelerator, and returns null if building fails. run
 * turns a bitmap into normalized floats, executes the network, takes the best and top five scores
 * from the output whose name the net gives, and stores them in the shared result object before
 * releasing the tensors. close releases the network, so run cannot follow it.
 */
package com.draritro.mlbench;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.snpe.FloatTensor;
import com.qualcomm.qti.snpe.NeuralNetwork;
import com.qualcomm.qti.snpe.SNPE;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InferenceRuntimeSNPE extends InferenceRuntimeBase implements InferenceRuntime {
    private static final String TAG = "MLBench:SNPE";


    /**
     * Bytes per float, used to size raw byte buffers that are then viewed as floats.
     */
    private final static int FLOAT_SIZE = 4;
    private NeuralNetwork mSnpeNeuralNetwork;


    /**
     * Package-private; instances are made through create, which also performs the required init.
     */
    InferenceRuntimeSNPE(){

    }
    /**
     * init runs first, so labels and buffers exist before the network is built. Build or load
     * failures are logged and give null: no runtime.
     */
    public static InferenceRuntime create(Activity activity, NeuralNet nn) throws IOException {
        InferenceRuntimeSNPE inf = new InferenceRuntimeSNPE();
        long len;
        InputStream is = null;

        // Called outside the try, so an IOException from loading labels or ground truth propagates
        // instead of turning into null.
        inf.init(inf, activity, nn);

        try {
            // The size is needed because setModel takes the stream together with its length in
            // bytes.
            len = inf.getModelSize(activity, nn.getNetAssetName());
            is = inf.getModelFileStream(activity, nn.getNetAssetName());

            Log.i(TAG,"Model : " + nn.getNetAssetName());
            Log.i(TAG,"Model file size : " + String.valueOf(len));

            final SNPE.NeuralNetworkBuilder builder = new SNPE.NeuralNetworkBuilder((Application) activity.getApplicationContext())
                    .setDebugEnabled(false)
                    .setRuntimeOrder(NeuralNetwork.Runtime.DSP, NeuralNetwork.Runtime.GPU, NeuralNetwork.Runtime.CPU)
                    .setModel(is, (int)len);

            // A recognised preference, matched case-insensitively, replaces the fallback order
            // with that single runtime. Any other string keeps DSP, then GPU, then CPU.
            if (nn.getPreferredAccelerator().toLowerCase().equals("dsp")){
                builder.setRuntimeOrder(NeuralNetwork.Runtime.DSP);
            } else if (nn.getPreferredAccelerator().toLowerCase().equals("gpu")) {
                builder.setRuntimeOrder(NeuralNetwork.Runtime.GPU);
            } else if (nn.getPreferredAccelerator().toLowerCase().equals("gpu_float16")) {
                builder.setRuntimeOrder(NeuralNetwork.Runtime.GPU_FLOAT16);
            } else if (nn.getPreferredAccelerator().toLowerCase().equals("cpu")) {
                builder.setRuntimeOrder(NeuralNetwork.Runtime.CPU);
            }

            inf.mSnpeNeuralNetwork = builder.build();

            Log.i(TAG,"Model Version : " + inf.mSnpeNeuralNetwork.getModelVersion());
            Log.i(TAG,"Input Tensor Names : " + inf.mSnpeNeuralNetwork.getInputTensorsNames());
            Log.i(TAG,"Input Tensor Shapes : " + inf.mSnpeNeuralNetwork.getInputTensorsShapes().toString());
            Log.i(TAG,"Output Layers : " + inf.mSnpeNeuralNetwork.getOutputLayers());

        } catch (final IllegalStateException | IOException exception) {
            Log.e(TAG,exception.getMessage(), exception );
            return null;
        } finally {
            // The model stream is closed after the build attempt, whether it succeeded or failed.
            if (is != null) is.close();
        }



        return inf;
    }
    /**
     * Linear scan for the largest value not yet flagged. Because max starts at -1 and index at 0,
     * index 0 is returned when every remaining value is at most -1 or everything is flagged. For
     * values {0.1, 0.7, 0.2} with no flags, it returns 1.
     */
    private int top(final float[] values, final boolean[] flags) {
        float max = -1f;
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            if (!flags[i]) {
                if (values[i] > max) {
                    max = values[i];
                    index = i;
                }
            }
        }
        return index;
    }
    /**
     * Takes the k best scores by calling top repeatedly and flagging each pick, which costs k
     * passes over the data. For k=2 on {0.1, 0.7, 0.2}, this gives (1, 0.7) then (2, 0.2). If k
     * exceeds the tensor size, the remaining picks repeat index 0.
     */
    private Pair<Integer, Float>[] topK(final int k, final FloatTensor outTensor) {
        final float[] data = new float[outTensor.getSize()];
        outTensor.read(data, 0, data.length);
        final boolean[] flags = new boolean[outTensor.getSize()];
        @SuppressWarnings("unchecked")
        final Pair<Integer, Float>[] topScores = new Pair[k];
        for (int i = 0; i < k; i++) {
            final int index = top(data, flags);
            flags[index] = true;

            topScores[i] = new Pair<>(index, data[index]);
        }
        return topScores;
    }
    private FloatBuffer loadMeanImageIfAvailable(File mean, int length) {
        FloatBuffer meanBuffer;
        // Sized for length floats. When the file is absent, the zero-filled buffer makes a mean
        // subtraction leave the pixels unchanged.
        ByteBuffer buffer = ByteBuffer.allocate(length * FLOAT_SIZE).order(ByteOrder.nativeOrder());
        if(!mean.exists()) {
            return buffer.asFloatBuffer();
        }
        FileInputStream inputStream = null;
        try {
            try {
                inputStream = new FileInputStream(mean);
            } catch (IOException e) {
                // not available, back off
                buffer = ByteBuffer.allocate(length * FLOAT_SIZE);
                return buffer.asFloatBuffer();
            }

            final byte[] temp = new byte[1024];
            int n;
            try {
                while ((n = inputStream.read(temp)) != -1) {
                    buffer.put(temp, 0, n);
                }
            } catch (final IOException e) {
                // read failed, back off to an empty buffer
                buffer = ByteBuffer.allocate(length * FLOAT_SIZE);
                return buffer.asFloatBuffer();
            }
            // Flip sets the limit to the bytes read and the position to 0, so the float view
            // covers only what was loaded. For example, 12 bytes read give 3 floats.
            buffer.flip();
            meanBuffer = buffer.asFloatBuffer();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }

        return meanBuffer;
    }

    float getMin(float[] input){
        // Returns Float.MAX_VALUE for an empty array.
        float min = Float.MAX_VALUE;
        for (float f: input){
            if (f < min) min = f;
        }

        return min;
    }

    float getMax(float[] input){
        // Starts from -Float.MAX_VALUE rather than Float.MIN_VALUE, which is the smallest positive
        // float and would be wrong for all-negative input. Returns -Float.MAX_VALUE for an empty
        // array.
        float max = -Float.MAX_VALUE;
        for(float f: input) {
            if (f > max) max = f;
        }

        return max;
    }

    private float[] extractColorChannels(int color) {
        // In a packed pixel int, bits 16-23 hold red, 8-15 green and 0-7 blue. Alpha in bits 24-31
        // is dropped.
        float red = preProcess((color >> 16) & 0xFF );
        float green = preProcess((color >> 8) & 0xFF );
        float blue = preProcess((color >> 0) & 0xFF );

        return new float[]{ red, green, blue };
    }
    /**
     * Produces interleaved RGB floats in row-major order, at (row*width + col)*3. In a
     * 4-pixel-wide image, row 1, column 2 starts at index 18.
     */
    float[] loadRgbBitmapAsFloat(Bitmap imageBitmap){
        int[] intValues = new int[imageBitmap.getWidth() * imageBitmap.getHeight()];
        imageBitmap.getPixels(intValues, 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
        float[] returnValue = new float[intValues.length*3];

        for (int i = 0; i < imageBitmap.getHeight(); i++) {
            for (int j = 0; j < imageBitmap.getWidth(); j++) {
                final int idx = (i*imageBitmap.getWidth() + j);
                final int idx3 = idx * 3;
                final float[] floatChannelData = extractColorChannels(intValues[idx]);
                returnValue[idx3]=floatChannelData[0];
                returnValue[idx3+1] = floatChannelData[1];
                returnValue[idx3+2] = floatChannelData[2];
            }
        }
        return returnValue;
    }

    /**
     * Writes each pixel as blue, green, red minus three consecutive mean values. meanFile is read
     * with relative gets, so it must hold three floats per pixel in pixel order, and its position
     * stays advanced after the call.
     */
    private void writeRgbBitmapAsFloat(Bitmap imageBitmap, FloatBuffer meanFile, FloatTensor writeTensor){
        int[] intValues = new int[imageBitmap.getWidth() * imageBitmap.getHeight()];
        imageBitmap.getPixels(intValues, 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
        float[] returnValue = new float[3];

        for (int i = 0; i < imageBitmap.getHeight(); i++) {
            for (int j = 0; j < imageBitmap.getWidth(); j++) {
                final int idx = (i*imageBitmap.getWidth() + j);
                final int val = intValues[idx];
                float blue = (val & 0xFF) - meanFile.get();
                float green = ((val >> 8) & 0xFF) - meanFile.get();
                float red = ((val >> 16) & 0xFF) - meanFile.get();
                returnValue[0]=blue;
                returnValue[1] = green;
                returnValue[2] = red;
                writeTensor.write(returnValue,0, returnValue.length,i,j);
            }
        }
    }

    @Override
    public InferenceResult run(Bitmap bitmap){
        // The input tensor's shape is looked up by the net's input name.
        FloatTensor inputTensor = mSnpeNeuralNetwork.createFloatTensor(mSnpeNeuralNetwork.getInputTensorsShapes().get(mNeuralNet.getInputName()));
        Map<String,FloatTensor> outputs;
        Map<String, FloatTensor> inputs;
        Iterator<Map.Entry<String, FloatTensor>> outputsIterator;

        final int[] dimensions = inputTensor.getShape();

        float[] encodedImage = loadRgbBitmapAsFloat(bitmap);
        // Writes width*height*3 values starting at offset 0 of the tensor.
        inputTensor.write(encodedImage,0,encodedImage.length);

        inputs = new HashMap<>();
        inputs.put(mNeuralNet.getInputName(),inputTensor);

        // The timing covers only execute, not preprocessing or result extraction, at millisecond
        // resolution.
        final long startMsTime = SystemClock.uptimeMillis();
        outputs = mSnpeNeuralNetwork.execute(inputs);
        final long endMsTime = SystemClock.uptimeMillis();
        outputsIterator = outputs.entrySet().iterator();


        while (outputsIterator.hasNext()) {
            Map.Entry<String, FloatTensor> pair = outputsIterator.next();
            Log.i(TAG, pair.getKey() + "=" + pair.getValue().toString());

            // Outputs with any other name are only logged.
            if (pair.getKey().equals(mNeuralNet.getOutputName())) {
                // Only run topK if labeled as output
                FloatTensor floatTensor = pair.getValue();
                // With k=1, the loop runs once: it stores the best index, its label and text such
                // as "12ms\ncat", and marks success with ret 0.
                for (Pair<Integer, Float> result1 : topK(1, floatTensor)) {
                    Log.i(TAG,result1.toString());

                    mNeuralNet.result.ret = 0;
                    mNeuralNet.result.execTime = endMsTime - startMsTime;
                    mNeuralNet.result.labelNum = result1.first;
                    mNeuralNet.result.label = mLabelList.get(mNeuralNet.result.labelNum);
                    mNeuralNet.result.text = Long.toString(mNeuralNet.result.execTime) + "ms\n" + mNeuralNet.result.label;
                }
                    /* Get TopK */
                int resultIdx=0;
                // The five highest scores are written into topResults slots 0 to 4 in descending
                // order, each with its label and score.
                for (Pair<Integer, Float> result2 : topK(5, floatTensor)){
                    mNeuralNet.result.topResults[resultIdx].labelNum = result2.first;
                    mNeuralNet.result.topResults[resultIdx].label = mLabelList.get(mNeuralNet.result.topResults[resultIdx].labelNum);
                    mNeuralNet.result.topResults[resultIdx].prob = result2.second;
                    resultIdx++;
                }
            }
        }
        /* SET RESULTS */
        mResult = mNeuralNet.result;
        // The tensors hold native memory: release them once the scores are read.
        inputTensor.release();
        for (FloatTensor tensor : outputs.values()) tensor.release();

        return mResult;

    }



    /**
     * Maps a channel byte from 0..255 onto about -1..1: 0 gives -1, 128 gives 0 and 255 gives
     * 0.9921875.
     */
    private float preProcess(float a){
        /* Average divide */
        return (a-128)/128;
    }

    @Override
    public void close(){
        // Frees the native network; a later run would then use a released network.
        mSnpeNeuralNetwork.release();
    }

}
