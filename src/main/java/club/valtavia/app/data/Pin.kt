package club.valtavia.app.data

/** A map pin/marker. */
data class Pin(
    val id: String,
    val name: String,
    val kind: String,
    val lat: Double,
    val lng: Double,
    val cost: String,
    val isFree: Boolean,
)
