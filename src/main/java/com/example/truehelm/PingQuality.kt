package com.example.truehelm

/** Whether a GPS fix (or a ping) can be trusted for tactical decisions. */
enum class PingQuality { GOOD, MARGINAL, POOR }
