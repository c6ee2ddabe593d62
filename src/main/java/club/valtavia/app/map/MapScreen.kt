/*
 * Composes the Map tab around one osmdroid MapView, built once per entry into composition at the
 * centre and zoom kept in ViewCache and with the current BaseLayers source. Every scroll or zoom
 * reaches a PinRefreshListener and a listener that writes the view back to ViewCache; dispose
 * writes it once more, so returning to the tab reopens the last view. The top panel switches base
 * layers, toggles parcel polygons and opens the download sheet, whose callback starts
 * OfflineManager.download. The bottom column shows download progress, saved areas and the
 * snackbar. Messages from any path go into snack, which a LaunchedEffect shows and clears.
 */
package club.valtavia.app.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import club.valtavia.app.ViewCache
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polygon

/**
 * The Map tab: the base layer at the last centre and zoom, a layer switch, the places' pins, the
 * land-owner parcels, and saving the visible area offline with the list of saved areas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapScreen() {
    val ctx = LocalContext.current
    // Kept as a MutableState object instead of a delegate so it can be passed to refreshPins,
    // showParcels and the listener, which set it from outside composition.
    val snack = remember { mutableStateOf<String?>(null) }
    // A mutable cell shared by the first refresh and PinRefreshListener, so each refresh can
    // cancel the job before it and dispose can cancel the last one.
    val pinJob = remember { Ref.ObjectRef<Job?>() }
    // Compose mirror of BaseLayers.current so the chips recompose; the chip click sets both.
    var layer by remember { mutableStateOf(BaseLayers.current) }
    val scope = rememberCoroutineScope()
    var parcelsShown by remember { mutableStateOf(false) }
    var sheetBox by remember { mutableStateOf<BoundingBox?>(null) }
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var savedShown by remember { mutableStateOf(false) }
    // Read from disk once here, then again after a delete or when a download ends.
    var regions by remember { mutableStateOf(OfflineManager.regions(ctx)) }
    val mapView = remember {
        // The osmdroid configuration is set before the MapView is built, so tile requests carry
        // the package name as user agent and tiles are cached under filesDir.
        Configuration.getInstance().apply {
            userAgentValue = ctx.packageName
            osmdroidBasePath = File(ctx.filesDir, "osmdroid")
            osmdroidTileCache = File(ctx.filesDir, "osmdroid/tiles")
        }
        MapView(ctx).apply {
            setTileSource(BaseLayers.source())
            setMultiTouchControls(true)
            // Zoom is set before the centre, both from ViewCache.
            controller.setZoom(ViewCache.mapZoom)
            controller.setCenter(GeoPoint(ViewCache.mapLat, ViewCache.mapLng))
            addMapListener(PinRefreshListener(this, pinJob, ctx, snack))
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?) = keepView(this@apply)
                override fun onZoom(event: ZoomEvent?) = keepView(this@apply)
            })
        }
    }
    // Keyed on the remembered view, so it runs once per entry into composition. It loads pins at
    // once instead of waiting for the first move. On dispose it cancels a pending pin job so it
    // won't touch a detached map, and it saves the view before onDetach releases the map.
    DisposableEffect(mapView) {
        refreshPins(pinJob, ctx, snack, mapView)
        onDispose {
            pinJob.element?.cancel()
            keepView(mapView)
            mapView.onDetach()
        }
    }
    val snackHost = remember { SnackbarHostState() }
    // Clearing snack after the snackbar closes lets the same text be posted again; setting an
    // equal value to the state would not restart this effect.
    LaunchedEffect(snack.value) {
        snack.value?.let { snackHost.showSnackbar(it); snack.value = null }
    }
    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        Surface(Modifier.statusBarsPadding().padding(8.dp), shape = MaterialTheme.shapes.medium) {
            Column(Modifier.padding(horizontal = 8.dp)) {
                Row {
                    // Each chip stores its key in BaseLayers.current before source() is read, so
                    // source() returns the new layer.
                    listOf("topo" to "Topo", "sat" to "Satellite", "esri" to "Esri").forEach { (key, label) ->
                        FilterChip(selected = layer == key, label = { Text(label) }, modifier = Modifier.padding(end = 6.dp), onClick = {
                            BaseLayers.current = key; layer = key
                            mapView.setTileSource(BaseLayers.source())
                        })
                    }
                }
                Row {
                    // Every Polygon overlay is removed on each click, so turning parcels off
                    // clears them and turning them on never draws them twice. Only the box at
                    // click time is loaded; later moves don't reload parcels.
                    FilterChip(selected = parcelsShown, label = { Text("Parcels") }, modifier = Modifier.padding(end = 6.dp), onClick = {
                        parcelsShown = !parcelsShown
                        mapView.overlays.removeAll { it is Polygon }
                        mapView.invalidate()
                        if (parcelsShown) scope.launch { showParcels(mapView, snack) }
                    })
                    // Hidden for layers BaseLayers marks as not downloadable; MapTest expects it
                    // gone after Esri is chosen.
                    if (BaseLayers.downloadable()) {
                        // A snapshot of the visible box at click time; a non-null sheetBox opens
                        // the sheet below.
                        AssistChip(onClick = { sheetBox = mapView.boundingBox }, label = { Text("Download") }, modifier = Modifier.padding(end = 6.dp))
                    }
                    FilterChip(selected = savedShown, onClick = { savedShown = !savedShown }, label = { Text("Saved") })
                }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter)) {
            progress?.let { (done, total) ->
                Surface(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Downloading: $done of $total tiles")
                        // A total of 0 gives 0f, not the NaN of 0/0.
                        LinearProgressIndicator(progress = { if (total > 0) done.toFloat() / total else 0f }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            if (savedShown) Surface(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Saved areas", style = MaterialTheme.typography.titleMedium)
                    if (regions.isEmpty()) Text("No saved areas yet")
                    regions.forEach { r ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // For example "Ridge · 216 KB · z10–11".
                            Text("${r.name} · ${OfflineManager.formatBytes(r.estBytes)} · z${r.zoomMin}–${r.zoomMax}", Modifier.weight(1f))
                            // The list is re-read from disk after deleting, so it shows what the
                            // index now holds.
                            IconButton(onClick = { OfflineManager.delete(ctx, mapView, r); regions = OfflineManager.regions(ctx) }) { RegionDeleteIcon(r) }
                        }
                    }
                }
            }
            SnackbarHost(snackHost)
        }
    }
    sheetBox?.let { box ->
        val zMin = mapView.zoomLevelDouble.toInt()
        // Remembered inside the let block, so the name is discarded when the sheet closes and
        // starts empty the next time.
        val name = remember { mutableStateOf("") }
        // The slider's start value is zMin clamped to 14..16: zoom 10 starts at 14, zoom 15 at 15.
        val maxZoom = remember { mutableStateOf(zMin.coerceIn(14, 16).toFloat()) }
        // The estimate is recomputed only when the slider moves.
        val tiles = remember(maxZoom.value) { OfflineManager.estimateTiles(mapView, box, zMin, maxZoom.value.toInt()) }
        ModalBottomSheet(onDismissRequest = { sheetBox = null }) {
            // The size shown is tiles × AVG_TILE_BYTES.
            DownloadSheetContent(box, tiles * OfflineManager.AVG_TILE_BYTES, tiles, zMin, name, maxZoom) { n, b, z0, z1, t ->
                sheetBox = null
                // Progress is set to 0 of t before the first callback so the bar appears at once.
                progress = 0 to t
                OfflineManager.download(ctx, mapView, n, b, z0, z1, t, { done, total -> progress = done to total }) { ok ->
                    progress = null
                    regions = OfflineManager.regions(ctx)
                    snack.value = if (ok) "Saved \"$n\" for offline use" else "Download of \"$n\" failed"
                }
            }
        }
    }
}

/** Draws the land-owner parcels of the visible area under the pins, further rings as holes. */
private suspend fun showParcels(map: MapView, snack: MutableState<String?>) {
    // The box is read once at the start, so every source is queried with the same area.
    val box = map.boundingBox
    val sources = Overlays.sourcesFor(box)
    if (sources.isEmpty()) {
        snack.value = "No parcel data for this area"
        return
    }
    // Sources are queried one after another on the IO dispatcher; overlays are touched only after
    // control returns to the caller's dispatcher.
    val results = withContext(Dispatchers.IO) { sources.map { Overlays.parcels(it, box) } }
    // One failed source gives the message, but the parcels of the sources that answered are still
    // drawn.
    if (null in results) snack.value = "Parcels couldn't be loaded"
    results.filterNotNull().flatten().forEach { f ->
        map.overlays.add(0, Polygon(map).apply {
            id = f.key
            // Rings come as lng/lat pairs while GeoPoint takes lat first, hence it[1], it[0]. The
            // first ring is the outline and the rest are holes.
            setPoints(f.rings.first().map { GeoPoint(it[1], it[0]) })
            setHoles(f.rings.drop(1).map { ring -> ring.map { GeoPoint(it[1], it[0]) } })
            title = f.title
            snippet = f.snippet
            // The fill has the outline's colour with alpha byte 0x33, so it is translucent and the
            // outline is opaque.
            fillPaint.color = 0x33C2410C
            outlinePaint.color = 0xFFC2410C.toInt()
        })
    }
    map.invalidate()
}

/** Writes the map's centre and zoom back to [ViewCache]; false leaves the event to other listeners. */
private fun keepView(map: MapView): Boolean {
    // Centre and zoom are read on each event, so ViewCache follows the map as it moves.
    ViewCache.mapLat = map.mapCenter.latitude
    ViewCache.mapLng = map.mapCenter.longitude
    ViewCache.mapZoom = map.zoomLevelDouble
    return false
}
