package com.example.ixdevan

/** How the line ends for the reference-point module are determined. */
enum class ReferenceSource {
    AUTO,
    MANUAL,
}
