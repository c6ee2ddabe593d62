/*
 * Renders a form for saving the visible map area offline, with a name field, a zoom-detail slider,
 * a tile and size estimate, and a download button. Name and maximum zoom live in MutableState
 * objects owned by the caller, so the caller can read the slider and pass back new tiles and est
 * values. The button hands name, bounds, zoom range and tile count to onStart.
 */
package club.valtavia.app.map

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.osmdroid.util.BoundingBox

@Composable
internal fun DownloadSheetContent(
    box: BoundingBox,
    est: Long,
    tiles: Int,
    zMin: Int,
    nameState: MutableState<String>,
    maxZoomState: MutableState<Float>,
    onStart: (String, BoundingBox, Int, Int, Int) -> Unit
) {
    // Both delegates write straight into the caller's MutableState objects, so edits below are
    // visible outside this composable.
    var name by nameState
    var maxZoom by maxZoomState
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp)) {
        Text("Save this map area offline", style = MaterialTheme.typography.titleLarge)
        Text(
            "Everything currently on screen, down to your chosen detail level. Saved tiles work with zero signal.",
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp)
        )
        OutlinedTextField(
            value = name, onValueChange = { name = it }, label = { Text("Region name") },
            singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
        )
        // toInt truncates, so 14.0 shows as z14, while the wording below still tests the float.
        val mz = maxZoom.toInt()
        Text(
            "Detail level: z$mz ${
                when {
                    maxZoom >= 15 -> "(individual trees visible)"; maxZoom >= 13 -> "(trails & clearings)"; else -> "(overview)"
                }
            }",
            style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 14.dp)
        )
        Slider(
            value = maxZoom, onValueChange = { maxZoom = it },
            valueRange = 11f..16f, steps = 4
        )
        Surface(
            shape = MaterialTheme.shapes.small, tonalElevation = 2.dp,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(
                "≈ ${"%,d".format(tiles)} tiles · download size about ${OfflineManager.formatBytes(est)}",
                style = MaterialTheme.typography.bodyMedium,
                // Downloads over 500 MB are highlighted as an error
                color = if (est > 500_000_000) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(10.dp)
            )
        }
        // This is the same byte threshold as the colour above, so the warning and the error colour
        // appear together.
        if (est > 500_000_000) {
            Text(
                "That's a big one — it'll take a while and use ${OfflineManager.formatBytes(est)} of storage. Zoom the map in or lower the detail to shrink it.",
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp)
            )
        }
        Button(
            onClick = {
                onStart(name.ifBlank { "Saved area" }, box, zMin, maxZoom.toInt(), tiles)
            },
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp)
        ) { Text("Download ${OfflineManager.formatBytes(est)}") }
    }
}
