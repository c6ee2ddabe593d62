/*
 * Holds one pass as immutable values, with money in whole cents, dates as strings and the location
 * as latitude and longitude doubles.
 */
package club.valtavia.app.data

/**
 * Only harvestLimit, zonesGeoJson, checkInNotes and rules may be null, and every other field must
 * be supplied.
 */
data class Pass(
    val id: String,
    val code: String,
    val status: String,
    val viaSubscription: Boolean,
    val totalCents: Int,
    val startDate: String,
    val endDate: String,
    val guests: Int,
    val waiverSigned: Boolean,
    val passName: String,
    val activities: String,
    val harvestLimit: String?,
    val listingTitle: String,
    val listingCity: String,
    val listingState: String,
    val lat: Double,
    val lng: Double,
    val zonesGeoJson: String?,
    val checkInNotes: String?,
    val rules: String?,
    val host: String,
)
