package com.example.truehelm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Foreground service that writes GPS fixes, heel and time to start to a session CSV
 * while a recording is in progress. At most one row is written per fix-time second.
 */
class LogbookService : Service() {

    private var locationManager: LocationManager? = null
    private var sessionFile: File? = null
    private var writer: BufferedWriter? = null
    private var lastWrittenSecond = Long.MIN_VALUE

    private val listener = LocationListener { location -> writeRow(location) }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start command while recording must not open a second file or register the
        // listener twice.
        if (!isRunning) {
            // Runs before the file and GPS checks because a service started with
            // startForegroundService must call startForeground promptly, even when it then stops
            // itself.
            startInForeground()
            if (openSessionFile() && startLocationUpdates()) {
                isRunning = true
            } else {
                // Can't log without a file and a GPS source.
                stopSelf()
            }
        }
        // The service is not recreated after its process is killed, so a recording ends with the
        // process.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        try {
            locationManager?.removeUpdates(listener)
        } catch (_: SecurityException) {
        }
        try {
            writer?.close()
        } catch (_: IOException) {
        }
        writer = null
        // Clears the shared state on every stop, including a failed start, so screens show idle.
        currentSessionName = null
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startInForeground() {
        val tapIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("True Helm Logbook")
            .setContentText("Recording")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(tapIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q, a foreground service that uses location must pass the location service type.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, "Logbook", NotificationManager.IMPORTANCE_LOW)
            .apply {
                description = "Shows that a recording is in progress"
                setShowBadge(false)
            }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /** Opens a session CSV in app-private storage; returns false if it can't be opened. */
    private fun openSessionFile(): Boolean {
        val dir = sessionsDirectory(this)
        // The name has minute resolution, so a recording restarted within the same minute appends
        // to the same file.
        val name = "session_" +
            SimpleDateFormat("yyyyMMdd_HHmm", Locale.ROOT).format(Date()) + ".csv"
        val file = File(dir, name)
        var out: BufferedWriter? = null
        return try {
            // Write the header only when this is a new (empty) session file.
            val writeHeader = !file.exists() || file.length() == 0L
            out = BufferedWriter(FileWriter(file, true))
            if (writeHeader) {
                out.write(CSV_HEADER)
                out.newLine()
                out.flush()
            }
            writer = out
            sessionFile = file
            currentSessionName = file.name
            true
        } catch (_: IOException) {
            // A header that can't be written leaves the just-opened file closed.
            try {
                out?.close()
            } catch (_: IOException) {
            }
            false
        }
    }

    /** Requests GPS updates; returns false if they can't be registered. */
    private fun startLocationUpdates(): Boolean {
        val manager = locationManager ?: return false
        return try {
            // Ask for fixes at the logging rate.
            manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOG_INTERVAL_MS,
                0f,
                listener,
                Looper.getMainLooper()
            )
            true
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    private fun writeRow(location: Location) {
        val out = writer ?: return
        val second = location.time / 1000L
        // Fixes are deduplicated by fix-time second, and a fix whose second is not later than the
        // last written one is dropped. For example, times 12_345_100 and 12_345_900 ms both give
        // second 12345, so only the first is written. Late out-of-order fixes are dropped too.
        if (second <= lastWrittenSecond) return
        val row = buildString {
            append(isoTimestamp.format(Date(location.time))).append(',')
            append(String.format(Locale.ROOT, "%.6f", location.latitude)).append(',')
            append(String.format(Locale.ROOT, "%.6f", location.longitude)).append(',')
            if (location.hasSpeed()) {
                // Converts metres per second to knots, for example 5 m/s gives 9.72 kn.
                append(String.format(Locale.ROOT, "%.2f", location.speed * MS_TO_KNOTS))
            }
            // Separators are appended even when a field is missing, so every row keeps the
            // header's eight columns.
            append(',')
            if (location.hasBearing()) {
                append(String.format(Locale.ROOT, "%.1f", location.bearing))
            }
            append(',')
            // Latest heel sample, kept only if it is within HEEL_MAX_AGE_MS of this fix.
            loggableHeelDegrees(heelReading, location.elapsedRealtimeNanos / 1_000_000L)
                ?.let { append(String.format(Locale.ROOT, "%.1f", it)) }
            append(',')
            if (location.hasAccuracy()) {
                append(String.format(Locale.ROOT, "%.1f", location.accuracy))
            }
            append(',')
            // Seconds until the start signal at this fix; negative after it.
            // Empty when no start signal is set.
            timeToStartSeconds(startSignalAtMillis, location.time)?.let { append(it) }
        }
        try {
            out.write(row)
            out.newLine()
            // Flushed per row, so a killed process loses at most the row being written.
            out.flush()
            // Advanced only after the row is flushed, so a failed write never suppresses a later
            // fix in the same second.
            lastWrittenSecond = second
        } catch (_: IOException) {
            // stopSelf leads to onDestroy, which closes the writer and clears the shared state.
            stopSelf()
        }
    }

    companion object {
        private const val CHANNEL_ID = "logbook"
        private const val NOTIFICATION_ID = 1
        private const val SESSIONS_DIRECTORY = "sessions"
        private const val LOG_INTERVAL_MS = 1_000L
        private const val MS_TO_KNOTS = 1.94384f

        private val CSV_HEADER =
            "timestamp,lat,lon,sog_kn,cog_deg,heel_deg,gps_accuracy_m,time_to_start_s"

        private val isoTimestamp: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

        /**
         * Backed by Compose state so screens reading isRunning recompose when it changes.
         */
        private val isRunningState = mutableStateOf(false)

        /** True while a recording is in progress; observable from any screen. */
        var isRunning: Boolean
            get() = isRunningState.value
            private set(value) {
                isRunningState.value = value
            }

        private val currentSessionNameState = mutableStateOf<String?>(null)

        /** File name of the session being written, or null when idle. */
        var currentSessionName: String?
            get() = currentSessionNameState.value
            private set(value) {
                currentSessionNameState.value = value
            }

        /** Latest heel reading, or null. Logged only when close to the fix time. */
        @JvmStatic
        @Volatile
        var heelReading: HeelReading? = null

        /** Start signal time, or null when not set; logged as time_to_start_s. */
        @JvmStatic
        @Volatile
        var startSignalAtMillis: Long? = null

        fun sessionsDirectory(context: Context): File {
            val dir = File(context.filesDir, SESSIONS_DIRECTORY)
            dir.mkdirs()
            return dir
        }

        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, LogbookService::class.java)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LogbookService::class.java))
        }
    }
}

/**
 * Time to the start signal at [fixTimeMillis], in whole seconds; negative once the
 * start signal has passed. Null when no start signal is set.
 */
fun timeToStartSeconds(startSignalAtMillis: Long?, fixTimeMillis: Long): Long? =
    startSignalAtMillis?.let { Math.round((it - fixTimeMillis) / 1000.0) }

/**
 * A heel reading is logged on a row only while it is close to the fix time: an angle
 * taken at another time must not be attached to GPS data it no longer describes.
 */
const val HEEL_MAX_AGE_MS: Long = 2_000

/**
 * The heel value to write on a row whose fix arrived at [fixElapsedRealtimeMillis],
 * or null when there is no reading or it is more than [HEEL_MAX_AGE_MS] away from the fix.
 */
fun loggableHeelDegrees(reading: HeelReading?, fixElapsedRealtimeMillis: Long): Float? =
    if (reading != null && abs(fixElapsedRealtimeMillis - reading.atElapsedRealtimeMillis) <= HEEL_MAX_AGE_MS) {
        // The limit is inclusive and works both ways. A reading taken 2_000 ms before or after the
        // fix is still logged.
        reading.degrees
    } else {
        null
    }
