/*
 * Lists the five status values a ShiftState can report.
 */
package com.example.truehelm

enum class ShiftStatus { LIFTED, HEADED, STEADY, ACQUIRING, NOT_UPWIND }
