/*
 * Forwards the box's edges to PlacesRepo.fetch in west, south, east, north order.
 */
package club.valtavia.app.map

import android.content.Context

import club.valtavia.app.data.PlacesRepo

import org.osmdroid.util.BoundingBox

internal suspend fun fetchPlaces(ctx: Context, box: BoundingBox) {
    PlacesRepo.fetch(ctx, box.lonWest, box.latSouth, box.lonEast, box.latNorth)
}
