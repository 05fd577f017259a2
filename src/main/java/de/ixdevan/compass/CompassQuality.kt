package de.ixdevan.compass

/**
 * Signalgüte des Rohsignals:
 * [GOOD] nur bei hoher Genauigkeit **und** ungestörtem Magnetfeld, [UNUSABLE] bei
 * niedriger Genauigkeit oder fehlender Verfügbarkeit — sonst [DEGRADED].
 */
enum class CompassQuality { UNUSABLE, DEGRADED, GOOD }
