package app.help

/** What the liveness screen shows: no face yet, a face being scored, or a face that passed. */
enum class FaceState {
    /**
     * A new value needs its own status text in LivenessScreen's exhaustive when.
     */
    SEARCHING,
    SCANNING,
    VERIFIED,
}
