// Stand-in for CameraX (androidx.camera), which Maven Central does not serve, and for the camera
// itself, a device: what the camera sees. A run or a test sets the scene; until then it sees black.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class CameraScene {
    /** The buffer a 4:3 front camera gives. */
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    private static volatile Bitmap scene;

    private CameraScene() {
    }

    public static void set(Bitmap bitmap) {
        scene = bitmap;
    }

    /** The scene as one frame of the camera's size. */
    static Bitmap frame() {
        Bitmap current = scene;
        if (current != null) {
            return Bitmap.createScaledBitmap(current, WIDTH, HEIGHT, true);
        }
        Bitmap black = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        return black;
    }
}
