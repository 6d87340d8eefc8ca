package com.draritro.mlbench;

import android.graphics.Bitmap;

/**
 * One model loaded into an inference engine. run returns the model's result for one image; close
 * releases the engine.
 */
public interface InferenceRuntime {
    InferenceResult run(Bitmap bitmap);

    void close();
}
