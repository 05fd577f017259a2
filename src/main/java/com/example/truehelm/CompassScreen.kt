package com.example.truehelm

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.backgroundNavy
import de.ixdevan.compass.CompassQuality
import de.ixdevan.compass.CompassReading
import de.ixdevan.compass.CompassView

private const val CALIBRATION_TITLE = "Calibrate compass"

private const val WIDEST_HEADING = "000°"

/** Padding around the rose, on each side. */
private val COMPASS_VIEW_PADDING = 24.dp

/** Height kept free for the readouts around the rose in portrait. */
private val COMPASS_TEXT_BUDGET = 300.dp

/** Height kept free for the readouts in landscape. */
private val COMPASS_TEXT_BUDGET_LANDSCAPE = 200.dp

/** The rose side is clamped to a floor so a small canvas never collapses it, and to a ceiling. */
private val ROSE_MIN_SIDE = 160.dp
private val ROSE_MAX_SIDE = 380.dp

/** Styles merged over the current text style when measuring the heading and the calibration title. */
private val HEADING_STYLE = TextStyle(fontWeight = FontWeight.Bold, fontSize = 64.sp)
private val CALIBRATION_TITLE_STYLE = TextStyle(fontWeight = FontWeight.Bold, fontSize = 32.sp)

/**
 * Renders the compass [reading] on a solid navy background. The rose side is sized from the
 * available canvas: the width minus the padding, bounded by the height minus the text budget,
 * and clamped to `ROSE_MIN_SIDE`..`ROSE_MAX_SIDE`.
 *
 * In landscape the width is halved before bounding, and the clamp range is raised to at least the
 * measured width of the heading text (and the calibration title while calibrating).
 *
 * The content is a vertically scrolling, centered column filling the screen.
 */
@Composable
fun CompassScreen(
    reading: CompassReading,
    modifier: Modifier = Modifier,
) {
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Only UNUSABLE quality counts as calibrating.
    val isCalibrating = reading.quality == CompassQuality.UNUSABLE
    // Measure the widest heading text this screen will render — and the calibration title while
    // one is on screen; the measurement follows the current text style and density.
    val textMeasurer = rememberTextMeasurer()
    val textStyle = LocalTextStyle.current
    val density = LocalDensity.current
    // Keyed on isCalibrating so the title width counts only while the reading is UNUSABLE.
    // Portrait sizing ignores this value.
    val roseMinSide = remember(textMeasurer, textStyle, density, isCalibrating) {
        val headingMinSide =
            measureTextWidth(density, textMeasurer, textStyle, WIDEST_HEADING, HEADING_STYLE)
        if (isCalibrating) {
            maxOf(
                headingMinSide,
                measureTextWidth(
                    density,
                    textMeasurer,
                    textStyle,
                    CALIBRATION_TITLE,
                    CALIBRATION_TITLE_STYLE,
                ),
            )
        } else {
            headingMinSide
        }
    }
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(backgroundNavy),
    ) {
        // Width given to the compass view, never wider than the box.
        val roseSide = (if (isLandscape) {
            // Half the padded width, bounded by the height left after the landscape budget; the
            // clamp range is raised to the measured text width.
            val widthSide = (maxWidth - COMPASS_VIEW_PADDING * 2f) / 2f
            val heightSide = maxHeight - COMPASS_TEXT_BUDGET_LANDSCAPE
            // The clamped half-side is doubled back and the padding re-added. For example, 800×400
            // dp gives (800 − 48) / 2 = 376 and 400 − 200 = 200, so 200 × 2 + 48 = 448 dp.
            minOf(widthSide, heightSide)
                .coerceIn(maxOf(ROSE_MIN_SIDE, roseMinSide), maxOf(ROSE_MAX_SIDE, roseMinSide)) *
                2f + COMPASS_VIEW_PADDING * 2f
        } else {
            // The padded width, bounded by the height left after the portrait budget.
            val widthSide = maxWidth - COMPASS_VIEW_PADDING * 2f
            // On a short screen this can go negative; the ROSE_MIN_SIDE floor then takes over. For
            // example, 400×800 dp gives min(352, 500) = 352, plus 48 = 400 dp.
            val heightSide = maxHeight - COMPASS_TEXT_BUDGET
            (minOf(widthSide, heightSide).coerceIn(ROSE_MIN_SIDE, ROSE_MAX_SIDE) +
                COMPASS_VIEW_PADDING * 2f)
        }).coerceAtMost(maxWidth)
        // The rose may be taller than the room left for it, so the column scrolls rather than
        // clipping.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CompassView(reading = reading, modifier = Modifier.width(roseSide))
        }
    }
}

/**
 * The laid-out width of [text] rendered with [style] merged over [textStyle], in `dp`.
 */
private fun measureTextWidth(
    density: Density,
    textMeasurer: TextMeasurer,
    textStyle: TextStyle,
    text: String,
    style: TextStyle,
): Dp = with(density) {
    // The measured size is in pixels, which is why density is a key of the cached result.
    textMeasurer.measure(text = text, style = textStyle.merge(style)).size.width.toDp()
}
