package com.example.truehelm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.truehelm.ui.theme.backgroundNavy
import org.osmdroid.util.GeoPoint as OsmGeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

private const val MAP_STYLE = "outdoors"
private const val DEFAULT_ZOOM = 15.0

/**
 * The track tab: a map with the live track and the current position, turned to
 * [deviceHeadingDeg]. A session chosen in the session list replaces the live track until it is
 * closed.
 */
@Composable
fun TrackScreen(state: TrackState, deviceHeadingDeg: Float) {
    val context = LocalContext.current
    val apiKey = context.getString(R.string.thunderforest_api_key)
    var showSessions by remember { mutableStateOf(false) }
    var viewedSession by remember { mutableStateOf<ViewedSession?>(null) }

    val session = viewedSession
    // Read here, in composition, so a new point or fix recomposes the screen and reruns update.
    val linePoints = (session?.points ?: state.points).map { OsmGeoPoint(it.latitude, it.longitude) }
    val position = state.currentPosition
    val centre = if (session != null) session.points.lastOrNull() else position

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundNavy),
    ) {
        AndroidView(
            factory = { ctx ->
                MapView(ctx).apply {
                    setTileSource(ThunderforestTileSource(MAP_STYLE, apiKey))
                    setMultiTouchControls(true)
                    controller.setZoom(DEFAULT_ZOOM)
                    // Overlay 0 is the track line, overlay 1 the position marker.
                    overlays.add(Polyline(this))
                    overlays.add(Marker(this).apply { setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER) })
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { map ->
                (map.overlays[0] as Polyline).setPoints(linePoints)
                val marker = map.overlays[1] as Marker
                marker.isEnabled = position != null
                position?.let { marker.position = OsmGeoPoint(it.latitude, it.longitude) }
                // Marker rotation runs counter-clockwise, the heading clockwise.
                marker.rotation = -deviceHeadingDeg
                // Re-centred only when the centre point changes, so a heading update does not
                // undo the user's panning. The tag holds the point last centred on.
                if (centre != null && map.tag != centre) {
                    map.tag = centre
                    map.controller.setCenter(OsmGeoPoint(centre.latitude, centre.longitude))
                }
                map.invalidate()
            },
        )

        session?.let { shown ->
            Column(
                Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .background(backgroundNavy.copy(alpha = 0.9f))
                    .windowInsetsPadding(WindowInsets.statusBars)
                    // Top padding leaves room for the brand mark.
                    .padding(start = 16.dp, top = BRAND_MARK_RESERVED_HEIGHT, end = 16.dp, bottom = 12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        formatStart(shown.startedAtMillis),
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    SecondaryActionButton(
                        "CLOSE",
                        modifier = Modifier.width(104.dp),
                        height = 40.dp,
                        fontSize = 14.sp,
                        onClick = { viewedSession = null },
                    )
                }
                Spacer(Modifier.height(8.dp))
                SessionStatsGrid(stats = shown.stats)
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One button drives both the live track and the logbook recording, which may outlive
            // this screen's state.
            val recording = state.isTracking || LogbookService.isRunning
            PrimaryActionButton(
                label = if (recording) "STOP" else "START",
                modifier = Modifier.weight(1f),
            ) {
                state.isTracking = !recording
                if (recording) LogbookService.stop(context) else LogbookService.start(context)
            }
            SecondaryActionButton(
                label = "SESSIONS",
                modifier = Modifier.weight(1f),
                backgroundColor = backgroundNavy.copy(alpha = 0.85f),
                onClick = { showSessions = true },
            )
        }

        // Drawn last, so it covers the map and the controls.
        if (showSessions) {
            SessionListOverlay(
                onClose = { showSessions = false },
                onShowSession = {
                    viewedSession = it
                    showSessions = false
                },
            )
        }
    }
}
