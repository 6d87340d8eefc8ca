/*
 * Declares what an image classifier offers: a list of recognitions for a bitmap, a full
 * InferenceResult, optional stat logging with a text summary, and release through close.
 * Recognition carries one found item; its id, title and confidence are fixed at construction,
 * while its location can be replaced later.
 */
package com.draritro.mlbench;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * A classifier of images.
 */
public interface Classifier {
    List<Recognition> recognizeImage(Bitmap bitmap);

    InferenceResult classifyImage(Bitmap bitmap);

    void enableStatLogging(boolean debug);

    String getStatString();

    void close();

    /** What was recognised: an id, a title, a confidence and, for a detection, where. */
    class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        /**
         * Not final, so setLocation can move a detection's box after the Recognition is built.
         */
        private RectF location;

        public Recognition(String id, String title, Float confidence, RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }
    }
}
