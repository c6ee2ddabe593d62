package club.valtavia.app.map

/** A saved offline area: its box, zoom range, tile count, estimated size and save time (epoch ms). */
data class Region(
    val name: String,
    val north: Double,
    val south: Double,
    val east: Double,
    val west: Double,
    val zoomMin: Int,
    val zoomMax: Int,
    val tiles: Int,
    val estBytes: Long,
    val savedAt: Long,
)
