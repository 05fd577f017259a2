package com.example.truehelm

import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.MapTileIndex

/** Thunderforest map tiles for the given style; the API key is appended to each tile URL. */
internal class ThunderforestTileSource(
    styleName: String,
    private val apiKey: String,
) : XYTileSource(
    "Thunderforest-$styleName",
    0,
    22,
    256,
    ".png",
    arrayOf("https://api.thunderforest.com/$styleName/"),
    "© OpenStreetMap contributors, Maps © Thunderforest",
    NoPrefetchPolicy,
) {
    /**
     * Zoom 12, x 2048, y 1361 gives baseUrl + "12/2048/1361.png?apikey=" + apiKey, so every tile
     * request carries the key.
     */
    override fun getTileURLString(pMapTileIndex: Long): String =
        baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
                MapTileIndex.getX(pMapTileIndex) + "/" +
                MapTileIndex.getY(pMapTileIndex) + imageFilenameEnding() +
                "?apikey=" + apiKey
}
