/*
 * Holds the settings of one benchmark model, such as runtime, model kind, input shape, data types,
 * asset names and normalization, and sends inference through the runtime those settings select.
 * The constructor fills in default asset names and works out the element byte size, and the static
 * helpers turn configuration strings into the enums. The calls must come in order: create builds
 * the InferenceRuntime, run classifies each bitmap, and close releases the runtime.
 * createLabelProbArray allocates output buffers sized by label count, which are read back either
 * by type or from a map keyed by DTYPE.
 */
package com.draritro.mlbench;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NeuralNet {
    private static final String TAG = "NeuralNet";

    enum MODEL_TYPE { IMAGE_CLASSIFY, OBJECT_DETECTION, GAN };
    /**
     * NONE is what extToRuntimeType returns for an unknown extension; create builds no runtime for
     * it and reports -2.
     */
    enum RUNTIME_TYPE { TFLITE, TFMOBILE, SNPE, NONE }
    enum DTYPE { QUANTIZED_UINT8, FLOAT, FLOAT16, INT32, INT64 };
    enum DEVICE {
        AUTO,
        CPU,
        GPU,
        DSP,
        NPU,
    }


    private int _id = 0;
    private RUNTIME_TYPE _runtime = RUNTIME_TYPE.TFLITE;
    private String _name = "";
    private String _netAssetName = "";
    private String _labelAssetName = "";
    private String _groundTruthAssetName = "";
    private int _xres = 224;
    private int _yres = 224;
    private int _depth = 3;
    /**
     * Only its declaration assigns _batch_size, so getBatchSize always reports 1.
     */
    private int _batch_size = 1;
    private String _inputName = "input";
    private String _outputName = "output";
    private DEVICE _device = DEVICE.AUTO;;

    private List<String> mGroundTruth = new ArrayList<String>();
    private JSONObject mGroundTruthObject = null;

    /**
     * Output buffers set up by createLabelProbArray; which of the two label arrays gets filled
     * depends on _inference_type.
     */
    private byte[][] labelProbArrayByte = null;
    private float[][] labelProbArrayFloat = null;
    private float[][][][] ganOutput = null;
    // create a hash map for simultaneous labelProbArray update
    private HashMap labelProbArrayHashMap = new HashMap();

    private InferenceRuntime mRuntime;

    private boolean _isSideLoaded = false;

    /**
     * Shared result object: it is created in the constructor, filled in place by classifiers such
     * as TensorFlowMobileClassifier, and replaced by run with whatever the runtime returns.
     */
    public InferenceResult result;
    public int resultSize;

    private String _preferred_acc;
    private MODEL_TYPE _modelType;
    private DTYPE _inference_input_type;
    private DTYPE _inference_type;
    private int _data_size;
    private int _imageMean;
    private float _imageStd;

    boolean useGPUDelegate;
    boolean useNNAPI;


    public NeuralNet(
            NeuralNet.RUNTIME_TYPE runtime,
            String name,
            NeuralNet.MODEL_TYPE modelType,
            int xres,
            int yres,
            int depth,
            String netAssetName,
            String labelAssetName,
            String groundTruthAssetName,
            NeuralNet.DTYPE inference_input_type,
            NeuralNet.DTYPE inference_type,
            String inputName,
            String outputName,
            int imageMean,
            float imageStd,
            String preferredAccelerator,
            int resultSize)
    {
        // set result size

        this.resultSize = resultSize;
        result = new InferenceResult(resultSize);

        _runtime = runtime;
        _preferred_acc = preferredAccelerator;
        _name = name;
        _modelType = modelType;
        _xres = xres;
        _yres = yres;
        _depth = depth;
        _netAssetName = netAssetName;
        _labelAssetName = labelAssetName;
        // Only the empty string triggers the default; a null asset name stays null because
        // "".equals(null) is false.
        if ("".equals(_labelAssetName)) {
            _labelAssetName = "labels.txt";
        }
        _groundTruthAssetName = groundTruthAssetName;
        if ("".equals(_groundTruthAssetName)) {
            _groundTruthAssetName = "ILSVRC2012_validation_ground_truth_tensorflow.txt";
        }
        _inference_input_type = inference_input_type;
        _inference_type = inference_type;
        _inputName = inputName;
        _outputName = outputName;
        // Element size in bytes: FLOAT and INT32 give 4, INT64 gives 8, and every other type,
        // FLOAT16 included, gets 1.
        if (inference_type == DTYPE.FLOAT || inference_type == DTYPE.INT32 ) {
            _data_size = 4;
        } else if (inference_type == DTYPE.INT64 ) {
            _data_size = 8;
        } else {
            _data_size = 1;
        }
        _imageMean = imageMean;
        _imageStd = imageStd;
    }

    public RUNTIME_TYPE getRuntime() {
        return _runtime;
    }

    public void setGroundTruth(List<String> groundTruth) {
        mGroundTruth = groundTruth;
    }

    public void setGroundTruth(JSONObject groundTruth) {
        mGroundTruthObject = groundTruth;
    }

    public List<String> getGroundTruth() {
        return mGroundTruth;
    }

    public JSONObject getGroundTruthObject() {
        return mGroundTruthObject;
    }

    public MODEL_TYPE getModelType() {
        return _modelType;
    }

    public int getXres() {
        return _xres;
    }
    public int getYres() {
        return _yres;
    }
    public int getDepth() {return _depth; }

    /**
     * Returns the side length for square inputs only, so 224x224 gives 224 while 300x200 gives 0;
     * TensorFlowMobileClassifier sizes its buffers from this value.
     */
    public int getInputSize() {
        if (_xres != _yres) {
            return 0;
        }
        return _xres;
    }

    public String getPreferredAccelerator() {
        return _preferred_acc;
    }

    public int getBatchSize() {
        return _batch_size;
    }

    public DTYPE getInputType() {
        return _inference_input_type;
    }
    public DTYPE getInfType() {
        return _inference_type;
    }

    public int getDataSize() {
        return _data_size;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * Takes the text between the first and second colon, so "tflite:net-a:q" yields "net-a"; _name
     * must contain a colon followed by text, or items[1] does not exist and the call throws.
     */
    public String getPrettyName() {
        String[] items = _name.split(":");

        return items[1];
    }

    public String getNetAssetName() {
        return _netAssetName;
    }

    public String getLabelAssetName() { return _labelAssetName; }

    public String getGroundTruthAssetName() { return _groundTruthAssetName; }

    @Override
    public String toString() {
        return _name;
    }

    public String getInputName() {
        return _inputName;
    }

    public String getOutputName() {
        return _outputName;
    }

    public int getImageMean() {
        return _imageMean;
    }

    public float getImageStd() {
        return _imageStd;
    }

    public boolean isSideLoaded() { return _isSideLoaded; }

    public void setSideLoaded() { _isSideLoaded = true; }

    public void setDevice(DEVICE device) { _device = device; }
    public DEVICE getDevice(DEVICE device) { return _device; }

    /**
     * Matching is exact and case-sensitive, so "TFLITE" yields NONE; a null extension throws
     * NullPointerException from the String switch.
     */
    public static RUNTIME_TYPE extToRuntimeType(String ext) {
        switch (ext) {
            case "dlc":
                return RUNTIME_TYPE.SNPE;
            case "tflite":
                return RUNTIME_TYPE.TFLITE;
            case "pb":
                return RUNTIME_TYPE.TFMOBILE;
            default:
                return RUNTIME_TYPE.NONE;
        }
    }

    /**
     * NONE, and any other value not listed, falls through to "Unknown".
     */
    public static String runtimeTypeToName(RUNTIME_TYPE type) {
        switch (type) {
            case SNPE:
                return "SNPE";
            case TFLITE:
                return "TFLite";
            case TFMOBILE:
                return "TFMobile";
            default:
                break;
        }

        return "Unknown";
    }

    /**
     * Matching ignores case, so "SSD" and "Object Detection" both give OBJECT_DETECTION, and any
     * string not listed falls back to IMAGE_CLASSIFY; a null argument throws at toLowerCase.
     */
    public static MODEL_TYPE toModelType(String model_type) {
        switch (model_type.toLowerCase()) {
            case "ssd":
            case "object detection":
                return MODEL_TYPE.OBJECT_DETECTION;
            case "image classify":
                return MODEL_TYPE.IMAGE_CLASSIFY;
            case "gan":
            case "generative":
                return MODEL_TYPE.GAN;
            default:
                break;
        }

        // TODO: Handle unknown type
        return MODEL_TYPE.IMAGE_CLASSIFY;
    }

    /**
     * Matching ignores case, so "UINT8" and "quantized" both give QUANTIZED_UINT8, and the plain
     * "int" is taken as INT32.
     */
    public static DTYPE toDTYPE(String dtype) {
        switch (dtype.toLowerCase()) {
            case "float":
            case "float32":
                return DTYPE.FLOAT;
            case "float16":
                return DTYPE.FLOAT16;
            case "int32":
            case "int":
                return DTYPE.INT32;
            case "int64":
                return DTYPE.INT64;
            case "quantized":
            case "int8":
            case "uint8":
            case "quantized_uint8":
                return DTYPE.QUANTIZED_UINT8;
        }
        // default to FLOAT
        return DTYPE.FLOAT;
    }

    /**
     * Only the array that matches _inference_type is allocated, and any type other than FLOAT,
     * INT32 included, gets a byte array. The other array keeps its earlier value, which is null on
     * a first call, yet both go into the map, so one map entry can be null.
     */
    public void createLabelProbArray(int labelCount) {
        if (_inference_type == DTYPE.FLOAT) {
            labelProbArrayFloat = new float[1][labelCount];
        } else {
            labelProbArrayByte = new byte[1][labelCount];
        }
        // store both float and byte array in hashmap
        labelProbArrayHashMap.put(DTYPE.FLOAT,labelProbArrayFloat);
        labelProbArrayHashMap.put(DTYPE.QUANTIZED_UINT8,labelProbArrayByte);

        if(_modelType == MODEL_TYPE.GAN) {
            // Suppose GAN output has same dimension as input. This may not always be the case
            // For example, up-sampling...
            ganOutput = new float[1][_xres][_yres][_depth];
        }
    }

    /**
     * The map is keyed by DTYPE.FLOAT and DTYPE.QUANTIZED_UINT8 and is empty until
     * createLabelProbArray has run.
     */
    public HashMap labelProbArray() {
        return labelProbArrayHashMap;
    }

    /**
     * The cast is unchecked: T must be float[][] for FLOAT and byte[][] otherwise, or the caller
     * gets a ClassCastException at its own assignment.
     */
    public <T> T getLabelProbArray() {
        if (_inference_type == DTYPE.FLOAT) {
            return (T) labelProbArrayFloat;
        }
        return (T) labelProbArrayByte;
    }

    /**
     * Returns 0 on success, -1 when a runtime factory throws IOException, and -2 when no runtime
     * was built, as for NONE; nnapi and gpuDelegate reach only the TFLite runtime.
     */
    public int create(Activity activity, AssetManager assetManager, boolean nnapi, boolean gpuDelegate) {
        try {
            switch (_runtime) {
                case TFLITE:
                    mRuntime = InferenceRuntimeTfLite.create(activity, this, nnapi, gpuDelegate);
                    break;
                case TFMOBILE:
                    mRuntime = InferenceRuntimeTfMobile.create(activity, this);
                    break;
                case SNPE:
                    mRuntime = InferenceRuntimeSNPE.create(activity, this);
                    break;
                case NONE:
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // no runtime could be created
        if (mRuntime == null) return -2;
        return 0;
    }

    /**
     * Needs a successful create first, because mRuntime is null until then; the returned object
     * also replaces the shared result field.
     */
    public InferenceResult run(Bitmap bitmap) {
        result = mRuntime.run(bitmap);

        return result;
    }

    /**
     * Delegates to the runtime that create set, so it too needs a successful create first.
     */
    public void close() {
        mRuntime.close();
    }
}
