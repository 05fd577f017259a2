package com.example.truehelm

/** How the line ends for the reference-point module are determined. */
enum class ReferenceSource {
    AUTO,
    MANUAL,
}
