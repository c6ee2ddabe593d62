package club.valtavia.app.data

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject

object PlacesRepo {
    private fun file(ctx: Context) = File(ctx.filesDir, "places.json")

    /** The places saved by the last fetch (empty if never fetched or unreadable). */
    fun load(ctx: Context): List<Pin> {
        val f = file(ctx); if (!f.exists()) return emptyList()
        return try { parse(JSONObject(f.readText())) } catch (e: Exception) { emptyList() }
    }

    /** Fetch the places inside the box and save them. With no answer the saved places stay and IOException is thrown. */
    suspend fun fetch(ctx: Context, west: Double, south: Double, east: Double, north: Double) {
        val json = Api.getJson("/api/mobile/places?bbox=$west,$south,$east,$north")
            ?: throw IOException("places could not be loaded")
        file(ctx).writeText(json.toString())
    }

    private fun parse(json: JSONObject): List<Pin> {
        val arr = json.optJSONArray("places") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            Pin(p.getString("id"), p.getString("name"), p.optString("kind"), p.getDouble("lat"), p.getDouble("lng"),
                p.optString("cost"), p.optBoolean("isFree"))
        }
    }
}
