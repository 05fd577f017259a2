/*
 * Shared colours for the UI theme, referenced by name across screens.
 */
package com.example.truehelm.ui.theme

import androidx.compose.ui.graphics.Color

val backgroundNavy = Color(0xFF0A1622)
val mutedLabel = Color(0xFF8A9BB0)
val sogTeal = Color(0xFF2EC4B6)
val signalRed = Color(0xFFE63946)
