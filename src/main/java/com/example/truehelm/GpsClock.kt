package com.example.truehelm

import android.location.Location
import android.os.SystemClock
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.example.truehelm.ui.theme.mutedLabel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * HH:mm:ss clock in a monospace font. Once a location fix is known, the time is derived from
 * the fix's GPS time plus the elapsed realtime since that fix; until then it shows the device
 * clock, drawn dimmed. The text is recomputed on every whole second.
 */
@Composable
fun GpsClock(
    location: Location?,
    modifier: Modifier = Modifier,
    color: Color = mutedLabel,
    fontSize: TextUnit = 13.sp,
    fontWeight: FontWeight? = null
) {
    // Null until the first fix arrives; while it is null the ticker shows the device clock.
    val gpsTimeOffsetMs = remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(location) {
        // A null location leaves the earlier offset in place, so the clock keeps running on GPS
        // time after the fix is lost.
        val loc = location ?: return@LaunchedEffect
        // offset between GPS time and the elapsed realtime at which the fix was taken
        gpsTimeOffsetMs.value = loc.time - loc.elapsedRealtimeNanos / 1_000_000L
    }

    // rememberUpdatedState (not a plain read) so the ticker below, launched once per
    // composition rather than per-location, always sees the current offset instead of
    // a stale capture from when it first launched.
    val currentGpsOffset by rememberUpdatedState(gpsTimeOffsetMs.value)

    val nowTimeMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val displayingGpsTime = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        while (isActive) {
            val offset = currentGpsOffset
            val nowMs = if (offset != null) {
                // elapsedRealtime is monotonic, so changes to the device clock do not shift the
                // GPS-derived time.
                SystemClock.elapsedRealtime() + offset
            } else {
                System.currentTimeMillis()
            }
            // nowMs % 1000 is 0..999, so the wait is 1..1000 ms. At 12:00:00.250 it sleeps 750 ms.
            nowTimeMillis.longValue = nowMs
            displayingGpsTime.value = offset != null
            // wait until the next whole second
            delay(1000L - (nowMs % 1000L))
        }
    }

    // Remembered so it is built once. HH gives 24-hour time in the device's default time zone.
    val timeFormat = remember { SimpleDateFormat("HH:mm:ss", Locale.US) }
    val text = timeFormat.format(Date(nowTimeMillis.longValue))
    Text(
        text = text,
        modifier = modifier,
        color = if (displayingGpsTime.value) color else color.copy(alpha = color.alpha * 0.45f),
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = FontFamily.Monospace
    )
}
