package app.liveness.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallevan.liveness.LivenessConfig;

/**
 * Rebuilds a LivenessConfig from a Parcel; fields must be read in exactly the order and types they
 * were written, or every later value shifts.
 */
public final class LivenessConfigCreator implements Parcelable.Creator {

   public final Object[] newArray(final int size) {
      return new LivenessConfig[size];
   }

   public final Object createFromParcel(final Parcel parcel) {
      // Throws NullPointerException at once on a null parcel.
      parcel.getClass();
      final long openDurationMs = parcel.readLong();
      final boolean localizationEnabled;
      // Booleans travel as ints; any nonzero value counts as true.
      if (parcel.readInt() != 0) {
         localizationEnabled = true;
      } else {
         localizationEnabled = false;
      }

      final float minBlinkRatio = parcel.readFloat();
      final boolean ptrEnabled;
      if (parcel.readInt() != 0) {
         ptrEnabled = true;
      } else {
         ptrEnabled = false;
      }

      final long blinkDebounceMs = parcel.readLong();
      return new LivenessConfig(openDurationMs, localizationEnabled, minBlinkRatio, ptrEnabled, blinkDebounceMs);
   }
}
