/*
 * Provides two Compose action-button styles that share one 8 dp rounded shape. The primary style
 * is a filled Material3 Button. The secondary style is a Box with a border, made clickable by
 * hand. Each style takes a label, height, font size and enabled flag, and runs onClick only while
 * enabled. When disabled, the primary style dims its fill, while the secondary style fades its
 * border and greys its label.
 */
package com.example.truehelm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.backgroundNavy
import com.example.truehelm.ui.theme.mutedLabel
import com.example.truehelm.ui.theme.sogTeal

internal val ActionButtonShape = RoundedCornerShape(8.dp)

@Composable
internal fun PrimaryActionButton(
    label: String,
    modifier: Modifier = Modifier,
    height: Dp = 58.dp,
    fontSize: TextUnit = 20.sp,
    containerColor: Color = sogTeal,
    enabled: Boolean = true,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    onClick: () -> Unit
) {
    // When disabled, the fill drops to 40% opacity but the text stays fully navy. For example, the
    // default teal fill is drawn at alpha 0.40 behind an opaque label.
    val colors = ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = backgroundNavy,
        disabledContainerColor = containerColor.copy(alpha = 0.40f),
        disabledContentColor = backgroundNavy
    )

    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled,
        shape = ActionButtonShape,
        colors = colors,
        contentPadding = contentPadding
    ) {
        // softWrap = false with maxLines = 1 keeps the label on one line, so a long label is cut
        // off rather than making the fixed-height button taller.
        Text(
            text = label,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = 2.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
internal fun SecondaryActionButton(
    label: String,
    modifier: Modifier = Modifier,
    height: Dp = 58.dp,
    fontSize: TextUnit = 19.sp,
    tint: Color = Color.White,
    backgroundColor: Color = Color.White.copy(alpha = 0.08f),
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Modifier order matters here. Clip comes before background so the fill follows the rounded
    // corners. Clickable comes after clip so the touch ripple stays inside the shape. The border
    // is drawn at alpha 0.55 when enabled and 0.18 when disabled.
    val buttonModifier = modifier
        .height(height)
        .clip(ActionButtonShape)
        .background(backgroundColor)
        .border(2.dp, tint.copy(alpha = if (enabled) 0.55f else 0.18f), ActionButtonShape)
        .clickable(enabled = enabled, onClick = onClick)

    Box(
        modifier = buttonModifier,
        contentAlignment = Alignment.Center
    ) {
        // When disabled, the label uses mutedLabel instead of a faded tint.
        Text(
            text = label,
            color = if (enabled) tint else mutedLabel,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}
