package com.example.truehelm

/** Where the timer is in its life cycle. */
enum class TimerPhase { IDLE, RUNNING, PAUSED, FINISHED }
