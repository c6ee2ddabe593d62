package club.valtavia.app.map

import android.content.Context
import androidx.compose.runtime.MutableState
import club.valtavia.app.data.PlacesRepo
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

private val scope = MainScope()

/**
 * Replaces the job in [pinJob]: once the map has settled, fetches the places of the visible area and
 * shows the stored pins as markers. When they can't be loaded, [snack] gets a message and the saved
 * pins are shown.
 */
fun refreshPins(pinJob: Ref.ObjectRef<Job?>, ctx: Context, snack: MutableState<String?>, mapView: MapView) {
    pinJob.element?.cancel()
    pinJob.element = scope.launch {
        delay(300)
        try {
            fetchPlaces(ctx, mapView.boundingBox)
        } catch (e: IOException) {
            snack.value = "Places couldn't be loaded"
        }
        mapView.overlays.removeAll { it is Marker }
        PlacesRepo.load(ctx).forEach { p ->
            mapView.overlays.add(Marker(mapView).apply {
                position = GeoPoint(p.lat, p.lng)
                title = p.name
                snippet = if (p.isFree) "Free" else p.cost
            })
        }
        mapView.invalidate()
    }
}
