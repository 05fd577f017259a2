// Stand-in bridge: on Compose for desktop, nativeCanvas is a Skia canvas, which has no
// drawText(String, Float, Float, android.graphics.Paint). This draws the text with the Paint's
// textSize, color and textAlign through Skia, so CompassView's call stays as written.
package de.ixdevan.compass

import android.graphics.Paint
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.TextLine

fun Canvas.drawText(text: String, x: Float, y: Float, paint: Paint) {
    // Skia's default typeface is used, and the Paint's typeface, style and stroke settings are
    // ignored, unlike Android's drawText.
    val line = TextLine.make(text, Font(null, paint.textSize))
    val left = when (paint.textAlign) {
        Paint.Align.CENTER -> x - line.width / 2f
        Paint.Align.RIGHT -> x - line.width
        else -> x
    }
    drawTextLine(line, left, y, org.jetbrains.skia.Paint().apply { color = paint.color; isAntiAlias = paint.isAntiAlias })
}
