package club.valtavia.app.map

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView

/**
 * Offline-map manager. osmdroid's CacheManager does the tile work; a small
 * named-region index is kept in app storage (a JSON file) so saved areas can be
 * listed and deleted.
 */
object OfflineManager {

    private fun file(ctx: Context) = File(ctx.filesDir, "regions.json")

    fun regions(ctx: Context): List<Region> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        // A missing field or corrupt file yields an empty list, so the next save rewrites the file
        // with only the regions passed to it.
        return try {
            val a = JSONArray(f.readText())
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Region(o.getString("name"), o.getDouble("n"), o.getDouble("s"), o.getDouble("e"), o.getDouble("w"),
                    o.getInt("zmin"), o.getInt("zmax"), o.getInt("tiles"), o.getLong("bytes"), o.getLong("at"))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun save(ctx: Context, list: List<Region>) {
        val a = JSONArray()
        list.forEach { r -> a.put(JSONObject().apply {
            put("name", r.name); put("n", r.north); put("s", r.south); put("e", r.east); put("w", r.west)
            put("zmin", r.zoomMin); put("zmax", r.zoomMax); put("tiles", r.tiles); put("bytes", r.estBytes); put("at", r.savedAt)
        }) }
        file(ctx).writeText(a.toString())
    }

    /** Number of tiles in a box over a zoom range (counted by osmdroid). */
    fun estimateTiles(map: MapView, box: BoundingBox, zMin: Int, zMax: Int): Int =
        CacheManager(map).possibleTilesInArea(box, zMin, zMax)

    /**
     * Decimal units; below 1 MB everything shows in KB, so 999_999 shows as "1000 KB".
     */
    fun formatBytes(b: Long): String = when {
        b >= 1_000_000_000 -> String.format("%.1f GB", b / 1e9)
        b >= 1_000_000 -> String.format("%.0f MB", b / 1e6)
        else -> String.format("%.0f KB", b / 1e3)
    }

    /**
     * Download the area for offline use, reporting progress (tiles done, total tiles)
     * and completion. On success the area is recorded in the region index.
     */
    fun download(
        ctx: Context, map: MapView, name: String, box: BoundingBox, zMin: Int, zMax: Int,
        tiles: Int,
        onProgress: (done: Int, total: Int) -> Unit,
        onDone: (ok: Boolean) -> Unit,
    ) {
        val cm = CacheManager(map)
        cm.downloadAreaAsyncNoUI(ctx, box, zMin, zMax, object : CacheManager.CacheManagerCallback {
            // Starts as the caller's estimate and is replaced once osmdroid reports its own tile
            // count.
            var total = tiles
            override fun onTaskComplete() {
                // Names act as keys: an entry with the same name is replaced, not duplicated.
                val list = regions(ctx).filter { it.name != name } + Region(
                    name, box.latNorth, box.latSouth, box.lonEast, box.lonWest, zMin, zMax, total,
                    total * AVG_TILE_BYTES, System.currentTimeMillis())
                save(ctx, list); onDone(true)
            }
            // Saved, as on completion, while some tiles succeeded, e.g. 3 errors of 100 tiles.
            override fun onTaskFailed(errors: Int) { if (errors < total) onTaskComplete() else onDone(false) }
            override fun updateProgress(progress: Int, currentZoomLevel: Int, zoomMin: Int, zoomMax: Int) {
                onProgress(progress, total)
            }
            override fun downloadStarted() {}
            override fun setPossibleTilesInArea(t: Int) { total = t }
        })
    }

    // Average bytes per tile, used to estimate a saved region's size.
    const val AVG_TILE_BYTES = 18_000L

    /** Remove an area's index entry and its cached tiles. */
    fun delete(ctx: Context, map: MapView, region: Region) {
        save(ctx, regions(ctx).filter { it.name != region.name })
        // Best-effort cleanup of the cached tiles for that zoom/box.
        try {
            // BoundingBox takes north, east, south, west in that order.
            CacheManager(map).cleanAreaAsync(
                ctx, BoundingBox(region.north, region.east, region.south, region.west),
                region.zoomMin, region.zoomMax)
        } catch (e: Exception) {}
    }
}
