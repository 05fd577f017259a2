package com.example.truehelm

/** A position in degrees of latitude and longitude. */
data class GeoPoint(val latitude: Double, val longitude: Double)
