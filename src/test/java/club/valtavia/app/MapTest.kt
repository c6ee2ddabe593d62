/*
 * Robolectric tests of the Map tab through MainActivity: restoring the last view and switching
 * layers, pin refresh and its fallback to saved places, parcels and their messages, offline
 * download and the saved-area list, and the BaseLayers and OfflineManager helpers. Tests that need
 * the network run inside StandIn.start().use; those outside it, or that keep going after it
 * closes, check the failure paths. regionIndex is the regions.json file the tests seed or corrupt
 * to control what OfflineManager.regions reads. BaseLayers.current is global, so the @After resets
 * it for the next test.
 */
package club.valtavia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import club.valtavia.app.map.BaseLayers
import club.valtavia.app.map.OfflineManager
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.robolectric.RobolectricTestRunner
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val regionIndex get() = File(rule.activity.filesDir, "regions.json")

    private fun mapAt(lat: Double, lng: Double, zoom: Double) = rule.view<MapView>()!!.apply {
        controller.setZoom(zoom)
        controller.setCenter(GeoPoint(lat, lng))
    }

    /**
     * takeRequest with a 0 ms wait returns null once no request is left, which ends the sequence
     * and drains what the server has recorded.
     */
    private fun MockWebServer.paths() = generateSequence { takeRequest(0, TimeUnit.MILLISECONDS) }.mapNotNull { it.path }.toList()

    @After fun topoAgain() { BaseLayers.current = "topo" }

    @Test
    fun baseMapOpensAtTheLastViewAndSwitchesLayers() = StandIn.start().use { server ->
        rule.onNodeWithText("Passes").performClick()
        rule.waitForIdle() // the map has left and written its view back
        // Written only after the map has left, so its dispose write can't overwrite these values.
        ViewCache.mapLat = 44.52; ViewCache.mapLng = -89.47; ViewCache.mapZoom = 9.0
        rule.onNodeWithText("Map").performClick()
        val map = rule.view<MapView>()!!
        assertEquals(44.52, map.mapCenter.latitude, 0.01)
        assertEquals(9.0, map.zoomLevelDouble, 1e-4)
        // The default topo layer is named USGSImageryTopo.
        assertEquals("USGSImageryTopo", map.tileProvider.tileSource.name())
        rule.onNodeWithText("Esri").performClick()
        // Esri isn't downloadable, so its Download chip is gone.
        rule.onNodeWithText("Download").assertDoesNotExist()
        val paths = mutableListOf<String>()
        // Drawing onto a bitmap makes the map request tiles. At zoom 9 the x column is
        // floor((-89.47 + 180) / 360 × 512) = 128, and the path puts y 185 before x.
        settle { map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))); paths += server.paths()
            "/ArcGIS/rest/services/World_Imagery/MapServer/tile/9/185/128" in paths }
        assertTrue(paths.toString(), "/ArcGIS/rest/services/World_Imagery/MapServer/tile/9/185/128" in paths)
        // A later move and the Esri choice must both survive leaving the tab and coming back.
        map.controller.setCenter(GeoPoint(44.6, -89.3))
        rule.onNodeWithText("Passes").performClick()
        rule.onNodeWithText("Map").performClick()
        assertEquals(-89.3, rule.view<MapView>()!!.mapCenter.longitude, 0.01)
        assertEquals("EsriWorldImagery", rule.view<MapView>()!!.tileProvider.tileSource.name())
    }

    @Test
    fun movingTheMapRefreshesPinsAndKeepsThemWhenPlacesFail() {
        lateinit var map: MapView
        // Each marker as "title snippet", so a free place reads "… Free" and a paid one shows its
        // cost.
        val markers = { map.overlays.filterIsInstance<Marker>().map { it.title + " " + it.snippet }.toSet() }
        val expected = setOf("Hemlock Ridge $25/day", "Plover River Bottoms Free")
        StandIn.start().use {
            map = mapAt(44.49, -89.51, 12.0)
            settle { markers() == expected }
        }
        // The server is closed now, so the refresh after this move fails, yet the markers must
        // still be the ones from the last good fetch.
        map.controller.setCenter(GeoPoint(44.5, -89.5))
        settle { rule.shows("Places couldn't be loaded") }
        assertTrue(rule.shows("Places couldn't be loaded"))
        assertEquals(expected, markers())
    }

    @Test
    fun parcelsOfTheViewShowAsPolygonsWithHoles() = StandIn.start().use {
        val map = mapAt(44.5235, -89.47, 14.0)
        rule.onNodeWithText("Parcels").performClick()
        settle { map.overlays.any { it is Polygon } }
        val parcels = map.overlays.filterIsInstance<Polygon>().associateBy { it.title }
        // Exactly the two owners whose parcels meet this view.
        assertEquals(setOf("BERG, ANNA", "LIND, TOM"), parcels.keys)
        // The 39.5 comes from the "%.1f acres" format, joined to the attribution with " · ".
        assertEquals("39.5 acres · Parcels: Wisconsin State Cartographer's Office", parcels.getValue("LIND, TOM").snippet)
        // BERG's parcel has one ring and no holes; LIND's has a second ring drawn as a hole.
        assertEquals(listOf(0, 1), listOf("BERG, ANNA", "LIND, TOM").map { parcels.getValue(it).holes.size })
    }

    @Test
    fun parcelsSayWhenNoSourceCoversTheViewOrTheQueryFails() {
        // Longitude -105.2 lies west of every source's bounds, so no source is chosen.
        mapAt(39.7, -105.2, 10.0)
        rule.onNodeWithText("Parcels").performClick()
        settle { rule.shows("No parcel data for this area") }
        assertTrue(rule.shows("No parcel data for this area"))
        // The first click turns parcels off and the third turns them on over Wisconsin, where with
        // no server open the query fails.
        rule.onNodeWithText("Parcels").performClick()
        mapAt(44.5, -89.5, 10.0)
        rule.onNodeWithText("Parcels").performClick()
        settle { rule.shows("Parcels couldn't be loaded") }
        assertTrue(rule.shows("Parcels couldn't be loaded"))
    }

    @Test
    fun downloadSavesTheVisibleAreaAndReplacesTheSameName() = StandIn.start().use {
        // Seeded with an area under the same name, so single() below shows that the download
        // replaced it instead of adding a second.
        regionIndex.writeText("""[{"name":"Ridge","n":1,"s":0,"e":1,"w":0,"zmin":1,"zmax":2,"tiles":1,"bytes":1,"at":0}]""")
        val map = mapAt(44.5, -89.5, 10.0)
        rule.onNodeWithText("Download").performClick()
        rule.onNodeWithText("Region name").performTextInput("Ridge")
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(11f) }
        // Zoom 10.0 truncates to the sheet's zMin of 10.
        val tiles = OfflineManager.estimateTiles(map, map.boundingBox, 10, 11)
        rule.onNodeWithText("≈ $tiles tiles", substring = true).assertExists()
        rule.onNodeWithText("Download " + OfflineManager.formatBytes(tiles * OfflineManager.AVG_TILE_BYTES)).performClick()
        settle { rule.shows("Saved \"Ridge\" for offline use") }
        val region = OfflineManager.regions(rule.activity).single()
        assertEquals(listOf("Ridge", 10, 11, tiles * OfflineManager.AVG_TILE_BYTES),
            listOf(region.name, region.zoomMin, region.zoomMax, region.estBytes))
    }

    @Test
    fun downloadWithSomeFailedTilesIsStillSaved() {
        val map = mapAt(45.5, -91.5, 10.0) // an area that no other test saves
        fun save(name: String, zMax: Int) = mutableListOf<Boolean>().also { done ->
            OfflineManager.download(rule.activity, map, name, map.boundingBox, 10, zMax, 0, { _, _ -> }) { done += it }
            settle { done.isNotEmpty() }
        }.single()
        StandIn.start().use { save("Ridge", 10) }
        // With the stand-in down only the zoom 10 tiles, already saved, load.
        assertEquals(true, save("Creek", 11))
        assertEquals(listOf("Ridge", "Creek"), OfflineManager.regions(rule.activity).map { it.name })
    }

    @Test
    fun downloadWarnsOver500MB() {
        // At zoom 5 the visible area needs enough tiles to pass the warning threshold.
        mapAt(44.5, -89.5, 5.0)
        rule.onNodeWithText("Download").performClick()
        assertTrue(rule.shows("That's a big one"))
    }

    @Test
    fun savedAreasListAndDelete() {
        // 216000 bytes must read "216 KB", in decimal units.
        regionIndex.writeText("""[{"name":"Ridge","n":44.6,"s":44.5,"e":-89.4,"w":-89.6,"zmin":10,"zmax":11,"tiles":12,"bytes":216000,"at":0}]""")
        rule.onNodeWithText("Passes").performClick()
        rule.onNodeWithText("Map").performClick()
        rule.onNodeWithText("Saved").performClick()
        rule.onNodeWithText("Ridge · 216 KB · z10–11").assertExists()
        rule.onNodeWithContentDescription("Delete Ridge").performClick()
        rule.onNodeWithText("No saved areas yet").assertExists()
        assertEquals(emptyList<Any>(), OfflineManager.regions(rule.activity))
    }

    @Test
    fun corruptRegionIndexGivesNone() {
        regionIndex.writeText("[{\"name\":")
        assertEquals(emptyList<Any>(), OfflineManager.regions(rule.activity))
    }

    @Test
    fun unknownLayerFallsBackToTopoAndOnlyEsriIsNotDownloadable() {
        BaseLayers.current = "other"
        // An unknown key falls back to topo, which can be downloaded.
        assertEquals(listOf("USGSImageryTopo", true), listOf(BaseLayers.source().name(), BaseLayers.downloadable()))
        BaseLayers.current = "esri"
        assertEquals(false, BaseLayers.downloadable())
    }

    @Test
    fun formatBytesUsesDecimalUnits() {
        // 999,999 bytes gives "1000 KB", not "1 MB"; MB starts at 1,000,000.
        assertEquals(listOf("1000 KB", "1 MB", "1.5 GB"),
            listOf(999_999L, 1_000_000L, 1_500_000_000L).map(OfflineManager::formatBytes))
    }
}
