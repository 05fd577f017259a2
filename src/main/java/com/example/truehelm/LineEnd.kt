/*
 * Enumerates the two ends of a line, the pin and the committee.
 */
package com.example.truehelm

enum class LineEnd { PIN, COMMITTEE }
