package com.example.truehelm

/**
 * The start line endpoints: the pin end and the committee boat end.
 */
data class StartLine(val pin: GeoPoint, val committee: GeoPoint) {

    /**
     * Measured on the flat local plane around the pin, so it is only valid over short spans like a
     * start line.
     */
    val lengthMeters: Double get() = distanceMeters(pin, committee)

    /** Compass bearing committee -> pin. */
    val bearingCommitteeToPin: Double get() = bearingDegrees(committee, pin)

    /**
     * Breeze direction that would be perfectly square with this line (so both
     * ends are equal). Used as the reference for bias.
     */
    val neutralWindDirection: Double get() = normalizeDegrees(bearingCommitteeToPin + 90.0)
}
