/*
 * Rebuilds a LivenessConfig from a Parcel and allocates typed arrays for Android's Parcelable
 * machinery.
 */
package app.liveness.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallevan.liveness.LivenessConfig;

public final class LivenessConfigCreator implements Parcelable.Creator<LivenessConfig> {

   public final LivenessConfig[] newArray(final int size) {
      return new LivenessConfig[size];
   }

   public final LivenessConfig createFromParcel(final Parcel parcel) {
      // Fields must be read in exactly the order they were written, or every later value is
      // misread.
      final long captureDelayMs = parcel.readLong();
      // Booleans travel as ints; any nonzero value means true.
      final boolean shouldCapture = parcel.readInt() != 0;
      final float threshold = parcel.readFloat();
      final boolean detectScreens = parcel.readInt() != 0;
      final long popFakeDelayMs = parcel.readLong();
      return new LivenessConfig(captureDelayMs, shouldCapture, threshold, detectScreens, popFakeDelayMs);
   }
}
