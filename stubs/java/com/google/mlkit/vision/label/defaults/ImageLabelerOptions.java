// Stand-in for ML Kit image labeling, which is not served and whose model can't be had here: a
// labeler that finds no labels. Only what the SDK calls.
package com.google.mlkit.vision.label.defaults;

public final class ImageLabelerOptions {
    private ImageLabelerOptions() {
    }

    public static final class Builder {
        /**
         * The threshold is discarded, unlike ML Kit.
         */
        public Builder setConfidenceThreshold(float confidenceThreshold) {
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions();
        }
    }
}
