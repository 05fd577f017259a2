package de.ixdevan.compass

/** Warum [CompassReading.cogDeg] fehlt. */
enum class CogUnavailable {
    NO_PERMISSION,
    COARSE_ONLY,
    /**
     * Default reason in CompassReading, so a fresh reading reports no fix.
     */
    NO_FIX,
    /** Fix da, Gerät liefert keine Bewegungsrichtung. */
    NO_BEARING,
    /** Bearing-Unsicherheit zu groß. */
    BEARING_INACCURATE,
    /** Kein SOG aus dem Fix. */
    NO_SPEED,
    /** SOG zu gering für eine brauchbare COG. */
    TOO_SLOW,
}
