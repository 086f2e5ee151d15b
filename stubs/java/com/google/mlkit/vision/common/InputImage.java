// Stand-in for ML Kit image labeling, which is not served and whose model can't be had here: a
// labeler that finds no labels. Only what the SDK calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private InputImage() {
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Drops bitmap and rotation, unlike ML Kit.
        return new InputImage();
    }
}
