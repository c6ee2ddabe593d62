package club.valtavia.app.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase

/**
 * Base map tile layers: the USGS National Map imagery+topo and imagery-only
 * services, plus Esri World Imagery.
 */
object BaseLayers {
    internal val USGS_IMAGERY_TOPO = ArcgisTiles(
        "USGSImageryTopo", 16,
        "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/",
        "USGS The National Map")
    internal val USGS_IMAGERY = ArcgisTiles(
        "USGSImageryOnly", 16,
        "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/",
        "USGS The National Map")
    internal val ESRI_IMAGERY = ArcgisTiles(
        "EsriWorldImagery", 19,
        "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/",
        "Imagery © Esri")

    /** topo = USGS Imagery+Topo · sat = USGS Imagery · esri = Esri World Imagery */
    var current = "topo"

    /**
     * Any value other than "sat" or "esri" falls back to Imagery+Topo. This matches
     * downloadable(), which treats every value but "esri" as a USGS layer.
     */
    fun source(): OnlineTileSourceBase = when (current) {
        "sat" -> USGS_IMAGERY
        "esri" -> ESRI_IMAGERY
        else -> USGS_IMAGERY_TOPO
    }

    /** Offline download is offered for the USGS layers only. */
    fun downloadable() = current != "esri"
}
