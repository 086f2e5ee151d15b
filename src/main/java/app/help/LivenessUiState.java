/*
 * Immutable snapshot of a liveness screen's face status and whether a face is present, with
 * value-based equality so two snapshots holding the same pair compare equal.
 */
package app.help;

public final class LivenessUiState {
   public final FaceState status;
   public final boolean hasFace;

   public LivenessUiState(final FaceState status, final boolean hasFace) {
      this.status = status;
      this.hasFace = hasFace;
   }

   /**
    * Starting state: still searching, with no face seen yet.
    */
   public LivenessUiState() {
      this(FaceState.SEARCHING, false);
   }

   public String toString() {
      return "LivenessUiState(status=" + this.status + ", hasFace=" + this.hasFace + ")";
   }

   public int hashCode() {
      // Mixes the status hash with the flag using the usual 31 multiplier, so states that differ
      // only in hasFace usually hash differently.
      return this.status.hashCode() * 31 + Boolean.hashCode(this.hasFace);
   }

   public boolean equals(final Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LivenessUiState)) {
         return false;
      } else {
         LivenessUiState state = (LivenessUiState)other;
         // Statuses are compared by reference, not with equals().
         if (this.status != state.status) {
            return false;
         } else {
            return this.hasFace == state.hasFace;
         }
      }
   }

}
