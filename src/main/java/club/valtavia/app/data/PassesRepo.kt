package club.valtavia.app.data

import android.content.Context
import java.io.File
import org.json.JSONObject

object PassesRepo {
    private fun file(ctx: Context) = File(ctx.filesDir, "passes.json")

    /** Load the saved passes from disk (empty if never synced or unreadable). */
    fun load(ctx: Context): List<Pass> {
        // A missing file and an unreadable or malformed one both give an empty list, never an
        // error.
        val f = file(ctx); if (!f.exists()) return emptyList()
        return try { parse(JSONObject(f.readText())) } catch (e: Exception) { emptyList() }
    }

    /** Fetch from the API, persist, return them. Falls back to the saved passes when the fetch yields nothing. */
    suspend fun sync(ctx: Context): List<Pass> {
        // A null response skips the write, so the copy saved by the last sync is kept and
        // returned.
        val json = Api.getJson("/api/mobile/passes") ?: return load(ctx)
        // Unlike load, a parse failure here reaches the caller; the file is written only after a
        // good parse.
        return parse(json).also { file(ctx).writeText(json.toString()) }
    }

    private fun parse(json: JSONObject): List<Pass> {
        // Missing passes array yields empty; a missing id, listing or other getString field
        // throws. Absent numbers default to 0 (guests 1, lat/lng NaN).
        val arr = json.optJSONArray("passes") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i); val l = p.getJSONObject("listing")
            Pass(
                id = p.getString("id"), code = p.getString("code"), status = p.getString("status"),
                viaSubscription = p.optBoolean("viaSubscription"), totalCents = p.optInt("totalCents"),
                startDate = p.getString("startDate"), endDate = p.getString("endDate"),
                guests = p.optInt("guests", 1), waiverSigned = p.optBoolean("waiverSigned"),
                passName = p.getString("passName"),
                activities = p.optString("activities"),
                harvestLimit = p.optString("harvestLimit").ifBlank { null },
                listingTitle = l.getString("title"), listingCity = l.optString("city"), listingState = l.optString("state"),
                lat = l.optDouble("lat"), lng = l.optDouble("lng"),
                zonesGeoJson = l.optString("zonesGeoJson").ifBlank { null },
                checkInNotes = l.optString("checkInNotes").ifBlank { null },
                rules = l.optString("rules").ifBlank { null },
                host = l.optString("host"))
        }
    }
}
