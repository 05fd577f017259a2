/*
 * Shows a full-screen navy splash with the brand wordmark centred and gently pulsing. An infinite
 * transition drives a scale value that swings linearly between the min and max constants and back,
 * and the image reads that value in its graphics layer on every frame. The composable takes no
 * input and keeps animating until it leaves composition.
 */
package com.example.truehelm

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.truehelm.ui.theme.backgroundNavy

/**
 * Length of one sweep in one direction; with reverse mode a full grow-and-shrink cycle lasts twice
 * this, 2000 ms.
 */
private const val PULSE_DURATION_MS = 1000

private const val PULSE_MIN_SCALE = 0.95f

private const val PULSE_MAX_SCALE = 1.05f

@Composable
fun SplashScreen() {
    val pulse = rememberInfiniteTransition(label = "splashPulse")
    val scale by pulse.animateFloat(
        initialValue = PULSE_MIN_SCALE,
        targetValue = PULSE_MAX_SCALE,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = PULSE_DURATION_MS, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "splashPulseScale"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundNavy),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.brand_wordmark),
            contentDescription = "True Helm",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 64.dp)
                .graphicsLayer {
                    // Scale is read inside the layer block, so each frame changes only how the
                    // image is drawn, while its layout size and 64 dp padding stay fixed.
                    scaleX = scale
                    scaleY = scale
                }
        )
    }
}
