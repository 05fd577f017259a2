package com.example.truehelm

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** Gap between the brand mark and the screen's end edge. */
val BRAND_MARK_END_INSET = 12.dp

private val BRAND_MARK_HEIGHT = 20.dp

/** Height that screens keep free at their top so their content does not run under the mark. */
val BRAND_MARK_RESERVED_HEIGHT = BRAND_MARK_HEIGHT + 16.dp

/** The small wordmark drawn in the top corner of every tab. */
@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.brand_wordmark),
        contentDescription = "True Helm",
        modifier = modifier.height(BRAND_MARK_HEIGHT),
    )
}
