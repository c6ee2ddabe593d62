package club.valtavia.app.map

/** One parsed (potentially multi-ring) polygon feature. */
data class OverlayFeature(
    val key: String,
    val rings: List<List<DoubleArray>>,
    val title: String,
    val snippet: String,
)
