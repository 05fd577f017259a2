/*
 * Lists three location access levels, declared in order DENIED, COARSE_ONLY, then FINE.
 */
package de.ixdevan.compass

enum class LocationAccess {
    DENIED,
    COARSE_ONLY,
    FINE
}
