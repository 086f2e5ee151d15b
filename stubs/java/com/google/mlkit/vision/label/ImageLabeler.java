// Stand-in for ML Kit image labeling, which is not served and whose model can't be had here: a
// labeler that finds no labels. Only what the SDK calls.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.util.List;

public interface ImageLabeler {
    Task<List<ImageLabel>> process(InputImage image);

    /** The stand-in holds no model, so there is nothing to release. */
    default void close() {
    }
}
