package com.example.truehelm

enum class AppTab(val label: String) {
    /**
     * The shown label differs from the constant name.
     */
    NAVIGATION("DATA"),
    TIMER("TIMER"),
    START("START"),
    COMPASS("COMPASS"),
    SHIFT("SHIFT"),
    TRACK("TRACK");

    /** Whether this tab is part of the experimental feature set. */
    val isExperimental: Boolean
        get() = this == START || this == SHIFT || this == COMPASS
}
