package com.draritro.mlbench;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the NeuralNets of a folder of model files. A relative path names an asset folder, an
 * absolute one a folder on the file system (such as the mounted OBB).
 */
public class ExternalModelLoader {
    private static final String TAG = "ExternalModelLoader";
    private static final int NUM_RESULTS = 10;

    /**
     * One NeuralNet per file whose extension is in supportedExt, named "Runtime: name". The
     * folder's metaFile maps each file name to its settings; a setting it lacks takes the default.
     */
    public static ArrayList<NeuralNet> GetModelsArrayList(Context context, String rootDir,
                                                          String[] supportedExt, String metaFile) throws IOException {
        boolean isAsset = !rootDir.startsWith("/");
        Reader metaReader = isAsset
                ? new InputStreamReader(context.getAssets().open(rootDir + "/" + metaFile))
                : new FileReader(new File(rootDir, metaFile));
        JSONObject meta;
        try {
            meta = new JSONObject(new AssetBufferedReader(metaReader).readall());
        } catch (JSONException e) {
            throw new IOException(metaFile + " : " + e.getMessage());
        }

        String[] files = isAsset ? context.getAssets().list(rootDir) : new File(rootDir).list();
        ArrayList<NeuralNet> neuralNets = new ArrayList<NeuralNet>();
        for (String file : files) {
            String ext = file.substring(file.lastIndexOf('.') + 1);
            if (!Arrays.asList(supportedExt).contains(ext)) continue;

            JSONObject m = meta.optJSONObject(file);
            if (m == null) m = new JSONObject();
            NeuralNet.RUNTIME_TYPE runtime = NeuralNet.extToRuntimeType(ext);
            NeuralNet nn = new NeuralNet(runtime,
                    NeuralNet.runtimeTypeToName(runtime) + ": " + m.optString("name", file),
                    NeuralNet.toModelType(m.optString("model_type", "image classify")),
                    m.optInt("xres", 224),
                    m.optInt("yres", 224),
                    m.optInt("depth", 3),
                    rootDir + "/" + file,
                    m.optString("labels", "labels.txt"),
                    m.optString("ground_truth", ""),
                    NeuralNet.toDTYPE(m.optString("input_type", "float")),
                    NeuralNet.toDTYPE(m.optString("inference_type", "float")),
                    m.optString("input_name", "input"),
                    m.optString("output_name", "output"),
                    m.optInt("image_mean", 128),
                    (float) m.optDouble("image_std", 128.0),
                    m.optString("accelerator", "none"),
                    NUM_RESULTS);
            Log.i(TAG, "Model " + nn.getName() + " : " + nn.getNetAssetName());
            neuralNets.add(nn);
        }
        return neuralNets;
    }
}
