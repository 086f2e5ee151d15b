// Stand-in for CameraX (androidx.camera), which Maven Central does not serve: only what the SDK calls.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    /**
     * The error code is dropped, unlike CameraX.
     */
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
