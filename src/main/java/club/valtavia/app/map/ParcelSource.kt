package club.valtavia.app.map

// Parcel / land-owner layer source.

internal data class ParcelSource(
    val state: String,
    val url: String,
    val bounds: DoubleArray,
    val outFields: String,
    val ownerField: String?, // attribute holding the owner name, or null
    val acresField: String?, // attribute holding acreage, or null
    val attribution: String,
)
