// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the SDK calls.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
