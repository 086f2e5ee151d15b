/*
 * Receives CameraX's outcome for one photo written to a given file and ends the owning liveness
 * activity with a result. A successful save becomes a real-face result that carries the file's URI
 * and the activity's score. A failed save is logged and becomes an error result.
 */
package app.liveness.capture;

import android.net.Uri;
import android.util.Log;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import com.gallevan.liveness.LivenessResult;
import com.gallevan.liveness.internal.LivenessActivity;

import java.io.File;

public final class PhotoSaveCallback implements ImageCapture.OnImageSavedCallback {
   public final LivenessActivity activity;
   public final File file;

   public PhotoSaveCallback(final LivenessActivity activity, final File file) {
      this.activity = activity;
      this.file = file;
   }

   public final void onImageSaved(final ImageCapture.OutputFileResults results) {
      // A success yields a result only while the activity still holds a camera; otherwise the
      // saved photo is ignored here and the activity is not finished.
      if (this.activity.camera != null) {
         // The score is read from the activity when the save completes, not when the capture was
         // taken.
         this.activity.finishWithResult(new LivenessResult.Real(Uri.fromFile(this.file), this.activity.faceScore));
      }

   }

   public final void onError(final ImageCaptureException exception) {
      Log.e("LivenessActivity", "capture error: " + exception.getLocalizedMessage());
      // The error path finishes the activity without checking the camera.
      this.activity.finishWithResult(new LivenessResult.Error("Capture failed: " + exception.getLocalizedMessage()));
   }
}
