/*
 * Holds the shared state and loading helpers that inference runtimes build on. init is called with
 * the instance to fill, and sets up that instance's fields in order: the result count, two score
 * queues, the label list, the ground truth, a direct input buffer sized from the network's
 * dimensions, and an output array whose shape depends on the model type and data type. Each loader
 * first tries the app's assets and falls back to treating the name as a file path. Here run only
 * returns mResult as last stored and close does nothing; subclasses override both.
 */
package com.draritro.mlbench;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONObject;

public class InferenceRuntimeBase implements InferenceRuntime {
    protected static final String TAG = "MLBench:Base";
    protected NeuralNet mNeuralNet;
    protected int mNumResults;
    protected PriorityQueue<Map.Entry<String, Float>>  sortedLabels;
    protected PriorityQueue<Map.Entry<String, Float>>  sortedNumLabels;
    protected List<String> mLabelList;
    protected List<String> mGroundTruth;
    protected InferenceResult mResult;

    protected ByteBuffer      imgData = null;
    protected FloatBuffer     imgDataFloat = null;
    protected byte[][]        labelProbArray = null;
    protected float[][]       labelProbArrayFloat = null;
    protected byte[][][][]    ganOutput = null;
    protected float[][][][]   ganOutputFloat = null;
    protected int[] intValues;



    /**
     * Fields are written on inf rather than this, so a static factory can pass the instance it has
     * just created. This must run before anything reads the buffers, label list or result count,
     * since all of them start unset.
     */
    public void init(InferenceRuntimeBase inf, Activity activity, NeuralNet nn) throws IOException {
        inf.mNeuralNet = nn;
        // One slot per top result that the result object holds, so the queue capacities below
        // follow the caller's result layout.
        inf.mNumResults = inf.mNeuralNet.result.topResults.length;
        // The comparator orders entries by ascending score, so the head is the lowest score. The
        // initial capacity must be at least 1, or the PriorityQueue constructor throws
        // IllegalArgumentException when topResults is empty.
        inf.sortedLabels = new PriorityQueue<>(
                inf.mNumResults,
                new Comparator<Map.Entry<String, Float>>() {
                    @Override
                    public int compare(Map.Entry<String, Float> o1, Map.Entry<String, Float> o2) {
                        return (o1.getValue()).compareTo(o2.getValue());
                    }
                });
        inf.sortedNumLabels = new PriorityQueue<>(
                inf.mNumResults,
                new Comparator<Map.Entry<String, Float>>() {
                    @Override
                    public int compare(Map.Entry<String, Float> o1, Map.Entry<String, Float> o2) {
                        return (o1.getValue()).compareTo(o2.getValue());
                    }
                });


        // Loaded before the output arrays, because the width of the classification output below is
        // the label count.
        inf.mLabelList = inf.loadLabelList(activity,nn.getLabelAssetName());


        Log.i(TAG,"nn.getXres()="+Integer.toString(nn.getXres()));
        Log.i(TAG,"nn.getYres()="+Integer.toString(nn.getYres()));
        Log.i(TAG,"nn.getDepth()="+Integer.toString(nn.getDepth()));


        if (nn.getModelType() ==  NeuralNet.MODEL_TYPE.OBJECT_DETECTION) {
            // For detection models, three annotation assets are merged into one JSON object before
            // the plain ground-truth list is also loaded.
            inf.mNeuralNet.setGroundTruth(inf.loadGroundTruthObject(activity,
                    "coco_captions_val2017.json",
                    "coco_instances_val2017.json",
                    "coco_person_keypoints_val2017.json"));
        }

        inf.mNeuralNet.setGroundTruth(inf.loadGroundTruth(activity,nn.getGroundTruthAssetName()));

        // Bytes for one input batch, as element size times batch times width times height times
        // depth. For example, 4-byte floats with batch 1 and a 224x224x3 input give 602112 bytes.
        inf.imgData =
                ByteBuffer.allocateDirect(
                        nn.getDataSize() * nn.getBatchSize() * nn.getXres() * nn.getYres() * nn.getDepth());
        // Native byte order makes multi-byte values written through this buffer follow the
        // device's own layout.
        inf.imgData.order(ByteOrder.nativeOrder());
        // One packed pixel int per input position, so a 224x224 input gives 50176 entries.
        inf.intValues = new int[nn.getXres()*nn.getYres()];

        // Image-generating models get an image-shaped output of [1][x][y][depth]. Other models get
        // a single row of one score per label. Any inference type other than FLOAT gets byte
        // arrays.
        if(inf.mNeuralNet.getModelType() ==  NeuralNet.MODEL_TYPE.GAN) {
            if (inf.mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                int d[] = {
                        1,
                        inf.mNeuralNet.getXres(),
                        inf.mNeuralNet.getYres(),
                        inf.mNeuralNet.getDepth()};
                inf.ganOutputFloat = (float[][][][]) Array.newInstance(float.class, d);
            } else {
                int d[] = {
                        1,
                        inf.mNeuralNet.getXres(),
                        inf.mNeuralNet.getYres(),
                        inf.mNeuralNet.getDepth()};
                inf.ganOutput = (byte[][][][]) Array.newInstance(byte.class, d);
            }
        } else {
            if (inf.mNeuralNet.getInfType() == NeuralNet.DTYPE.FLOAT) {
                int d[] = {
                        1,
                        inf.mLabelList.size()};
                inf.labelProbArrayFloat = (float[][]) Array.newInstance(float.class, d);
            } else {
                int d[] = {
                        1,
                        inf.mLabelList.size()};
                inf.labelProbArray = (byte[][]) Array.newInstance(byte.class, d);
            }
        }
        Log.d(TAG,"Init Complete.");
    }

    /**
     * Reads label list from Assets, or from the file system if it is not an asset.
     */
    protected List<String> loadLabelList(Activity activity,
                                         String file) throws IOException {
        // Lines are kept in file order, so the label at index i names class i. An empty file gives
        // an empty list. If both the asset and the file path fail, the FileNotFoundException
        // propagates.
        List<String> labelList = new ArrayList<String>();
        BufferedReader reader=null;
        Log.d(TAG, "loadLabelList : " + file);
        try {
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(file)));
        }catch (IOException e) {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
        }

        String line;
        while ((line = reader.readLine()) != null) {
            labelList.add(line);
        }
        reader.close();
        return labelList;
    }


    /**
     * Each of the three assets is read as whole text and parsed as one JSON object on its own. Any
     * failure is printed and that key is left out, so the result can hold zero to three keys, and
     * no exception escapes from these steps.
     */
    JSONObject loadGroundTruthObject(Activity activity,
                                     String caption_anno,
                                     String obj_anno,
                                     String keypoints) throws IOException {
        Log.i(TAG,"loadGroundTruthObject START");
        JSONObject object = new JSONObject();

        AssetBufferedReader reader_caption = null;
        AssetBufferedReader reader_obj = null;
        AssetBufferedReader reader_keypoints = null;

        try {
            Log.i(TAG,"loadGroundTruthObject 1");
            reader_caption = new AssetBufferedReader(new InputStreamReader(activity.getAssets().open(caption_anno)));
            object.put("captions",new JSONObject(reader_caption.readall()));
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

        try {
            Log.i(TAG,"loadGroundTruthObject 2");
            reader_obj = new AssetBufferedReader(new InputStreamReader(activity.getAssets().open(obj_anno)));
            object.put("instances",new JSONObject(reader_obj.readall()));
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

        try {
            Log.i(TAG,"loadGroundTruthObject 3");
            reader_keypoints = new AssetBufferedReader(new InputStreamReader(activity.getAssets().open(keypoints)));
            object.put("person_keypoints",new JSONObject(reader_keypoints.readall()));
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }

        Log.i(TAG,"loadGroundTruthObject END");

        return object;

    }

    /**
     * Reads one ground-truth entry per line, keeping file order, with the same asset-then-file
     * fallback as the label list.
     */
    List<String> loadGroundTruth(Activity activity,
                                 String file) throws IOException {
        List<String> groundTruth = new ArrayList<String>();
        BufferedReader reader=null;

        Log.d(TAG, "loadGroundTruth : " + file);
        try {
            reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(file)));
        }catch (IOException e) {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
        }

        String line="";
        while ((line = reader.readLine()) != null) {
            groundTruth.add(line);
        }
        Log.i(TAG,"GroundTruth Populated!");
        reader.close();
        return groundTruth;
    }

    /** Memory-map the model file in Assets, or from the file system if it is not an asset. */
    protected MappedByteBuffer loadModelFile(Activity a,
                                             String modelFile) throws IOException {
        Log.i(TAG,"loadModelFile : " + modelFile);
        try {
            // openFd succeeds only for assets stored uncompressed in the package. Otherwise it
            // throws, and the file path branch below is tried instead.
            AssetFileDescriptor fileDescriptor = a.getAssets().openFd(modelFile);
            FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // An asset sits inside the package file, so only its own span is mapped: start offset
            // plus declared length. The mapping stays valid once the files are closed.
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
            inputStream.close();
            fileDescriptor.close();
            return buffer;
        }catch(IOException e ) {
            // Not an asset: the name is used as a file path
            FileInputStream inputStream = new FileInputStream(modelFile);
            FileChannel fileChannel = inputStream.getChannel();
            long declaredLength = fileChannel.size();
            // A plain file is mapped whole, from offset 0 to its current size.
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0 ,(int)declaredLength);
            inputStream.close();
            return buffer;
        }
    }


    protected InputStream getModelFileStream(Activity a,
                                             String modelFile) throws IOException {
        try {
            // openFd is called only so that this method picks the same source as getModelSize. Its
            // result is not used, only closed.
            AssetFileDescriptor fileDescriptor = a.getAssets().openFd(modelFile);
            fileDescriptor.close();
            // A fresh stream is returned on each call, and the caller must close it.
            return a.getAssets().open(modelFile);
        }catch(IOException e) {
            // Not an asset: open the name as a file path
            File f = new File(modelFile);
            return new FileInputStream(f);
        }
    }

    /**
     * The size comes from the same source that getModelFileStream would open, so the two can be
     * paired when a model is passed with its length.
     */
    protected long getModelSize(Activity a, String modelFile) {
        // returns the size of the model
        long len=0;

        try {
            AssetFileDescriptor fileDescriptor = a.getAssets().openFd(modelFile);
            len = fileDescriptor.getLength();
            fileDescriptor.close();
        }catch(IOException e) {
            // Not an asset: read the size of the file directly
            File f = new File(modelFile);
            // File.length gives 0 for a missing file, so a model found neither as an asset nor on
            // disk yields 0 here instead of an exception.
            len = f.length();
        }
        return len;
    }


    /**
     * Returns null until a subclass stores a result.
     */
    @Override
    public InferenceResult run(Bitmap bitmap) {
        return mResult;
    }

    @Override
    public void close() {

    }

}
