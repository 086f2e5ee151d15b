// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the SDK calls.
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_4_3 = 0;

    private AspectRatio() {
    }
}
