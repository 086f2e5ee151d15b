// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the SDK calls.
package androidx.camera.core;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    /** True while a frame is handed out and not yet closed. */
    private volatile boolean busy;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public void clearAnalyzer() {
        analyzer = null;
    }

    /**
     * Ignored in this stub; in CameraX the target rotation sets the rotation each frame reports.
     */
    public void setTargetRotation(int rotation) {
    }

    /**
     * Called by the bound camera at each frame: hands the analyzer the scene, unless the last frame
     * is still open (only the latest frame is kept).
     */
    public void offerFrame() {
        Analyzer current = analyzer;
        if (current == null || busy) {
            return;
        }
        busy = true;
        Frame frame = new Frame(CameraScene.frame(), () -> busy = false);
        executor.execute(() -> current.analyze(frame));
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
