// Stand-in for ML Kit image labeling, which is not served and whose model can't be had here: a
// labeler that finds no labels. Only what the SDK calls.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import java.util.Collections;

public final class ImageLabeling {
    private ImageLabeling() {
    }

    /** A labeler without a model: each image completes with no labels. */
    public static ImageLabeler getClient(ImageLabelerOptions options) {
        // Options are ignored here, unlike ML Kit.
        return image -> Tasks.forResult(Collections.emptyList());
    }
}
