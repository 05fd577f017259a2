package com.example.truehelm

/** Which tack the boat is on. */
enum class Tack { PORT, STARBOARD, UNKNOWN }
