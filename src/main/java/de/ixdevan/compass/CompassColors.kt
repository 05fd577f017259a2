package de.ixdevan.compass

import androidx.compose.ui.graphics.Color

/**
 * Farbpalette der Compass-Anzeige.
 */
object CompassColors {
    /** Hintergrund der Anzeige. */
    val background = Color(0xFF0A1622)

    /** Schrift- und Zeichenfarbe. */
    val foreground = Color(0xFFF2F5F8)

    /** Gedämpfte Farbe für Nebentext. */
    val muted = Color(0xFF5B7085)

    /** Akzentfarbe. */
    val accent = Color(0xFFFF6B35)

    /** Hintergrundfläche der Warnzeile. */
    val warnBackground = Color(0xFF3A1A0C)

    /** Farbe der COG-Anzeige. */
    val cog = Color(0xFF4FC3F7)
}
