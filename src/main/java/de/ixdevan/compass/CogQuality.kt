package de.ixdevan.compass

/** Bewertung der COG-Qualität. */
enum class CogQuality {
    /**
     * A reading's cogQuality stays null unless a grade is set.
     */
    GOOD,

    DEGRADED,
}
