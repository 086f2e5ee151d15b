// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the SDK calls.
package androidx.camera.core;

/** A bound camera; the SDK only checks that it has one. */
public interface Camera {
}
