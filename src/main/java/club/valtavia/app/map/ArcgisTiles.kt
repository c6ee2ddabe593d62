/*
 * Gives osmdroid tiles from an ArcGIS MapServer: 256 px, zoom 0 to maxZoom, each URL baseUrl plus
 * zoom/y/x, row before column.
 */
package club.valtavia.app.map

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/** 256 px tiles of an ArcGIS REST MapServer: baseUrl + z/y/x. */
class ArcgisTiles(name: String, maxZoom: Int, baseUrl: String, copyright: String) :
    OnlineTileSourceBase(name, 0, maxZoom, 256, "", arrayOf(baseUrl), copyright) {
    override fun getTileURLString(index: Long): String =
        baseUrl + MapTileIndex.getZoom(index) + "/" + MapTileIndex.getY(index) + "/" + MapTileIndex.getX(index)
}
