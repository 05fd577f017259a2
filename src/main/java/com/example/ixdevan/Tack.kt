package com.example.ixdevan

/** Which tack the boat is on. */
enum class Tack { PORT, STARBOARD, UNKNOWN }
