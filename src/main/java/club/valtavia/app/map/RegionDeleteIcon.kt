/*
 * Shows a filled delete icon whose content description names the region for accessibility
 * services.
 */
package club.valtavia.app.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun RegionDeleteIcon(r: Region) {
    Icon(Icons.Filled.Delete, "Delete ${r.name}")
}
