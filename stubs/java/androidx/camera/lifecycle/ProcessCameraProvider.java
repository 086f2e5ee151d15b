// Stand-in for CameraX (androidx.camera), which Maven Central does not serve, and for the camera, a
// device: while use cases are bound it offers the analyzer a frame of the scene every 100 ms on the
// main looper's clock.
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.List;

public final class ProcessCameraProvider {
    private static final long FRAME_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<UseCase> bound = new ArrayList<>();
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            for (UseCase useCase : bound) {
                if (useCase instanceof ImageAnalysis) {
                    ((ImageAnalysis) useCase).offerFrame();
                }
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(new ProcessCameraProvider());
        return future;
    }

    /**
     * The owner and selector are ignored in this stub, unlike CameraX, which opens the selected
     * camera and ties the bound use cases to the owner's lifecycle.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            if (useCase != null) {
                bound.add(useCase);
            }
        }
        handler.removeCallbacks(frameTick);
        handler.postDelayed(frameTick, FRAME_INTERVAL_MS);
        return new Camera() {
        };
    }

    public void unbindAll() {
        bound.clear();
        handler.removeCallbacks(frameTick);
    }
}
