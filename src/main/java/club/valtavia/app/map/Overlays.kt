/*
 * Looks up land-owner parcel polygons for a map box. sourcesFor keeps the sources whose bounds
 * meet the box, and parcels sends each one an envelope query in lat/lng (inSR and outSR 4326).
 * Each feature that has rings becomes an OverlayFeature with a state-prefixed key, the owner as
 * title and acres plus attribution as snippet. A null result means the query failed, which callers
 * treat differently from an empty list.
 */
package club.valtavia.app.map

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.osmdroid.util.BoundingBox

/** Land-owner parcel layer: the state parcel services and their query. */
internal object Overlays {
    /**
     * One client for all parcel queries: 15 s to connect, 30 s to read.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** bounds are west, south, east, north. */
    val PARCEL_SOURCES = listOf(
        ParcelSource(
            "WI",
            "https://services3.arcgis.com/n6uYoouQZW75n5WI/arcgis/rest/services/Wisconsin_Statewide_Parcels/FeatureServer/0/query",
            doubleArrayOf(-92.89, 42.49, -86.25, 47.31),
            "OBJECTID,OWNERNME1,GISACRES", "OWNERNME1", "GISACRES",
            "Parcels: Wisconsin State Cartographer's Office"),
    )

    /** The sources whose bounds meet the box. */
    fun sourcesFor(box: BoundingBox) = PARCEL_SOURCES.filter {
        // Overlap test on both axes. A box near longitude -89.5 meets the WI bounds (-92.89 ≤
        // east, -86.25 ≥ west); one near -105.2 doesn't, because its east edge lies west of
        // -92.89.
        it.bounds[0] <= box.lonEast && it.bounds[2] >= box.lonWest &&
            it.bounds[1] <= box.latNorth && it.bounds[3] >= box.latSouth
    }

    /** The parcels of [src] that meet the box, each ring as lng/lat pairs; null when the query fails. */
    fun parcels(src: ParcelSource, box: BoundingBox): List<OverlayFeature>? {
        // Same west, south, east, north order as the source bounds.
        val envelope = "${box.lonWest},${box.latSouth},${box.lonEast},${box.latNorth}"
        val json = queryJson(src.url, "where=1%3D1&geometry=$envelope&geometryType=esriGeometryEnvelope&inSR=4326" +
            "&spatialRel=esriSpatialRelIntersects&outFields=${src.outFields}&returnGeometry=true&outSR=4326&f=json")
        // Null when queryJson returns nothing or the answer has no features array.
        val features = json?.optJSONArray("features") ?: return null
        return (0 until features.length()).mapNotNull { i ->
            val f = features.getJSONObject(i)
            val a = f.optJSONObject("attributes")
            // Features without geometry rings are dropped, not reported as failures.
            val rings = f.optJSONObject("geometry")?.optJSONArray("rings") ?: return@mapNotNull null
            // A missing or non-numeric acres value arrives as NaN and becomes null, so no acres
            // text is shown.
            val acres = src.acresField?.let { a?.optDouble(it) }?.takeIf { !it.isNaN() }
            // The key is e.g. "WI:123"; without an OBJECTID the feature's index is used.
            OverlayFeature(
                src.state + ":" + (a?.opt("OBJECTID") ?: i),
                rings.list { ring -> ring.list { p -> doubleArrayOf(p.getDouble(0), p.getDouble(1)) } },
                src.ownerField?.let { a?.optString(it) }.orEmpty().ifBlank { "Owner unknown" },
                listOfNotNull(acres?.let { "%.1f acres".format(it) }, src.attribution).joinToString(" · "))
        }
    }

    private fun <T> JSONArray.list(item: (JSONArray) -> T) = (0 until length()).map { item(getJSONArray(it)) }
}
