package club.valtavia.app.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import club.valtavia.app.ViewCache
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/** The Map tab: the base layer at the last centre and zoom, a layer switch and the places' pins. */
@Composable
fun MapScreen() {
    val ctx = LocalContext.current
    val snack = remember { mutableStateOf<String?>(null) }
    val pinJob = remember { Ref.ObjectRef<Job?>() }
    var layer by remember { mutableStateOf(BaseLayers.current) }
    val mapView = remember {
        Configuration.getInstance().apply {
            userAgentValue = ctx.packageName
            osmdroidBasePath = File(ctx.filesDir, "osmdroid")
            osmdroidTileCache = File(ctx.filesDir, "osmdroid/tiles")
        }
        MapView(ctx).apply {
            setTileSource(BaseLayers.source())
            setMultiTouchControls(true)
            controller.setZoom(ViewCache.mapZoom)
            controller.setCenter(GeoPoint(ViewCache.mapLat, ViewCache.mapLng))
            addMapListener(PinRefreshListener(this, pinJob, ctx, snack))
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?) = keepView(this@apply)
                override fun onZoom(event: ZoomEvent?) = keepView(this@apply)
            })
        }
    }
    DisposableEffect(mapView) {
        refreshPins(pinJob, ctx, snack, mapView)
        onDispose {
            pinJob.element?.cancel()
            keepView(mapView)
            mapView.onDetach()
        }
    }
    val snackHost = remember { SnackbarHostState() }
    LaunchedEffect(snack.value) {
        snack.value?.let { snackHost.showSnackbar(it); snack.value = null }
    }
    Box(Modifier.fillMaxSize()) {
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize())
        Surface(Modifier.statusBarsPadding().padding(8.dp), shape = MaterialTheme.shapes.medium) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                listOf("topo" to "Topo", "sat" to "Satellite", "esri" to "Esri").forEach { (key, label) ->
                    FilterChip(selected = layer == key, label = { Text(label) }, modifier = Modifier.padding(end = 6.dp), onClick = {
                        BaseLayers.current = key; layer = key
                        mapView.setTileSource(BaseLayers.source())
                    })
                }
            }
        }
        SnackbarHost(snackHost, Modifier.align(Alignment.BottomCenter))
    }
}

/** Writes the map's centre and zoom back to [ViewCache]; false leaves the event to other listeners. */
private fun keepView(map: MapView): Boolean {
    ViewCache.mapLat = map.mapCenter.latitude
    ViewCache.mapLng = map.mapCenter.longitude
    ViewCache.mapZoom = map.zoomLevelDouble
    return false
}
