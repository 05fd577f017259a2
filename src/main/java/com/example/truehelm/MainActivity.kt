/*
 * Sets up the app's single activity. Before the Compose UI is set, it keeps the screen on, hides
 * the navigation bar and configures osmdroid's map tile settings. The navigation bar is hidden
 * again each time the window regains focus, because a swipe brings it back.
 */
package com.example.truehelm

import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import org.osmdroid.config.Configuration

// Tile cache limits for osmdroid.
private const val OSM_TILE_CACHE_MAX_BYTES = 200L * 1024 * 1024
/**
 * osmdroid trims the tile cache down to this size once it exceeds the 200 MiB maximum, so each
 * trim frees at least 20 MiB.
 */
private const val OSM_TILE_CACHE_TRIM_BYTES = 180L * 1024 * 1024
private const val OSM_USER_AGENT_APP_NAME = "IxdeVan"
private const val TAG = "IxdeVan"

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideNavigationBar()
        // This runs before setContent, so any map the composed UI creates already sees the
        // User-Agent and cache paths.
        configureOsmdroid()
        setContent { IxdeVanApp() }
    }

    // Hides the navigation bar; a swipe shows it transiently.
    private fun hideNavigationBar() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
    }

    // Re-hide the navigation bar when focus returns.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideNavigationBar()
    }

    // Sets osmdroid's User-Agent and an app-private tile cache.
    private fun configureOsmdroid() {
        val base = File(cacheDir, "osmdroid")
        val prefs = getSharedPreferences("osmdroid", MODE_PRIVATE)
        val conf = Configuration.getInstance()
        // Saved preferences are loaded first, so the values set after this line override them and
        // are then stored by save.
        conf.load(applicationContext, prefs)
        conf.userAgentValue = osmUserAgent()
        conf.osmdroidBasePath = base
        conf.osmdroidTileCache = File(base, "tiles")
        conf.tileFileSystemCacheMaxBytes = OSM_TILE_CACHE_MAX_BYTES
        conf.tileFileSystemCacheTrimBytes = OSM_TILE_CACHE_TRIM_BYTES
        conf.save(applicationContext, prefs)
        Log.i(TAG, "osmdroid UA=${conf.userAgentValue}")
    }

    private fun osmUserAgent(): String {
        // A failed lookup or a null versionName both fall back to "1.0", which gives "IxdeVan/1.0
        // (Android)".
        val version = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "1.0"
        return "$OSM_USER_AGENT_APP_NAME/$version (Android)"
    }
}
