package de.ixdevan.compass

import androidx.compose.ui.graphics.Color

/**
 * Farbpalette der Compass-Anzeige.
 */
object CompassColors {
    /** Hintergrund der Anzeige. */
    val Background = Color(0xFF0A1622)

    /** Schrift- und Zeichenfarbe. */
    val Foreground = Color(0xFFF2F5F8)

    /** Gedämpfte Farbe für Nebentext. */
    val Muted = Color(0xFF5B7085)

    /** Akzentfarbe. */
    val Accent = Color(0xFFFF6B35)

    /** Hintergrundfläche der Warnzeile. */
    val WarnBackground = Color(0xFF3A1A0C)

    /** Farbe der COG-Anzeige. */
    val Cog = Color(0xFF4FC3F7)
}
