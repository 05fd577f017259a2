/*
 * Pairs two optional Float values, declinationDeg and expectedFieldUt, each null unless given.
 */
package de.ixdevan.compass

data class GeomagneticInfo(
    val declinationDeg: Float? = null,
    val expectedFieldUt: Float? = null
)
