// Stand-in for ML Kit image labeling, which is not served and whose model can't be had here: a
// labeler that finds no labels. Only what the SDK calls.
package com.google.mlkit.vision.label;

public class ImageLabel {
    private final String text;

    /**
     * Confidence and index are dropped, unlike ML Kit.
     */
    public ImageLabel(String text, float confidence, int index) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
