/*
 * Builds a MapListener that calls refreshPins after every scroll and every zoom. It passes the
 * same pinJob holder, context and snackbar state each time, so a value stored in the holder
 * persists between events.
 */
package club.valtavia.app.map

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Job

import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.views.MapView

fun PinRefreshListener(
    mapView: MapView,
    pinJob: Ref.ObjectRef<Job?>,
    ctx: Context,
    snack: MutableState<String?>
) = object : MapListener {
    override fun onScroll(event: ScrollEvent?): Boolean {
        refreshPins(pinJob, ctx, snack, mapView)
        // Returning false leaves the event unconsumed for any other listeners.
        return false
    }

    override fun onZoom(event: ZoomEvent?): Boolean {
        refreshPins(pinJob, ctx, snack, mapView)
        return false
    }
}
