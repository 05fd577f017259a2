package com.example.truehelm

import org.osmdroid.tileprovider.tilesource.TileSourcePolicy

/** Tile policy with no bulk download and no preventive (prefetch) loading, two requests at a time. */
internal object NoPrefetchPolicy : TileSourcePolicy(
    2,
    TileSourcePolicy.FLAG_NO_BULK or TileSourcePolicy.FLAG_NO_PREVENTIVE,
)
