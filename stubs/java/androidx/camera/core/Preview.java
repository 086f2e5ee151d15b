// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the SDK calls.
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where the preview is shown; the stand-in camera draws no preview. */
    public interface SurfaceProvider {
    }

    private Preview() {
    }

    /**
     * Does nothing here; CameraX streams preview frames to it.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
