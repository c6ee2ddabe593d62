/*
 * Shows the passes stored on the device and a full ticket view for any one of them. PassesScreen
 * reads the local cache from PassesRepo on first composition. When logged in, it syncs once on
 * entry and again on "Sync now", replacing the list with the result. Tapping a card stores that
 * pass in `detail`, which swaps the whole screen for TicketDetail until its close callback clears
 * it. TicketDetail lays out facts with Fact, a QR from qrBitmap and, when the pass has zone
 * GeoJSON, a map drawn by ZoneCanvas; fmtDate formats the dates in both views.
 */
package club.valtavia.app.passes

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.valtavia.app.data.Api
import club.valtavia.app.data.Pass
import club.valtavia.app.data.PassesRepo
import club.valtavia.app.ui.moss100
import club.valtavia.app.ui.moss700
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlin.math.cos
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Renders text as a black-on-white QR code bitmap. */
private fun qrBitmap(text: String, size: Int = 512): Bitmap {
    // The writer returns a size-by-size bit matrix in which a true cell marks a dark module, and
    // this loop copies it pixel for pixel.
    val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // RGB_565 has no alpha channel, which is enough for two opaque colours and uses half the
    // memory of ARGB_8888.
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    // At the default size of 512 this makes 262,144 setPixel calls for each bitmap.
    for (x in 0 until size) for (y in 0 until size) {
        bmp.setPixel(x, y, if (bits[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
    }
    return bmp
}

/**
 * Only the first 19 characters are parsed, so a fractional part or zone suffix such as ".000Z" is
 * cut off. The time is read and formatted in the same default zone, so the calendar day printed
 * matches the one in the string. Any failure, including the null that `!!` rejects, falls back to
 * the first 10 characters, the yyyy-MM-dd part.
 */
private fun fmtDate(iso: String): String = try {
    val date = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US).parse(iso.take(19))!!
    java.text.SimpleDateFormat("EEE, MMM d, yyyy", java.util.Locale.US).format(date)
} catch (e: Exception) { iso.take(10) }

@Composable
fun PassesScreen(onOpenAccount: () -> Unit) {
    val context = LocalContext.current
    // The cache is read synchronously inside remember, so tickets appear at once with no network
    // and are not reloaded on recomposition.
    var passes by remember { mutableStateOf(PassesRepo.load(context)) }
    var syncing by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<Pass?>(null) }
    val scope = rememberCoroutineScope()
    // This is read on every composition, but the LaunchedEffect below only sees the value from its
    // first run.
    val loggedIn = Api.isLoggedIn()

    // Keyed on Unit, so the sync runs once when the screen enters composition and does not rerun
    // if the login state changes.
    LaunchedEffect(Unit) {
        if (loggedIn) {
            syncing = true
            passes = PassesRepo.sync(context)
            syncing = false
        }
    }

    // The effect above is already in composition before this early return, so closing the detail
    // view does not start another sync.
    detail?.let { p ->
        TicketDetail(p) { detail = null }
        return
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("🎟️ My Passes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            // While a sync runs, the spinner takes the button's place, so a second sync cannot be
            // started from here. When logged out, neither is shown.
            if (syncing) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            else if (loggedIn) TextButton(onClick = { scope.launch { syncing = true; passes = PassesRepo.sync(context); syncing = false } }) { Text("Sync now") }
        }
        Text("Tickets are stored on this phone — they work with no signal.", modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)

        // Branch order matters: logged-out users with cached passes still see them, and the login
        // prompt appears only when there is nothing to show.
        when {
            !loggedIn && passes.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Log in once to sync your passes for offline use.", style = MaterialTheme.typography.bodyLarge)
                Button(onClick = onOpenAccount, modifier = Modifier.padding(top = 16.dp)) { Text("Log in") }
            }
            passes.isEmpty() -> Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("No passes yet — book land on the Browse tab and it appears here.", style = MaterialTheme.typography.bodyLarge)
            }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying by id keeps item identity stable when a sync replaces the list with new
                // Pass objects.
                items(passes, key = { it.id }) { p ->
                    Card(onClick = { detail = p }, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(moss700),
                                contentAlignment = Alignment.Center,
                            ) { Text("🌲", fontSize = 28.sp) }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(p.listingTitle, fontWeight = FontWeight.SemiBold)
                                Text("${p.listingCity}, ${p.listingState}", style = MaterialTheme.typography.bodySmall)
                                // The plural "s" is added only when guests > 1, so 1 gives "1
                                // guest" and 2 gives "2 guests".
                                Text(
                                    "${fmtDate(p.startDate)} → ${fmtDate(p.endDate)} · ${p.guests} guest${if (p.guests > 1) "s" else ""}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(p.code, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TicketDetail(p: Pass, onClose: () -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onClose) { Text("← All passes") }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = moss700) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("🌲 ValtaVia", color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text("Land Access Ticket", color = Color(0xFFCCDAB5), style = MaterialTheme.typography.bodySmall)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(p.code, color = Color.White, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                    // The subscription check comes first, so a member pass never shows a price.
                    // Otherwise 1250 cents gives "PAID $12.50", and zero or negative gives "FREE
                    // PASS". The format uses the default locale, so the decimal mark can be a
                    // comma.
                    val paidLine = when {
                        p.viaSubscription -> "🎫 MEMBER PASS"
                        p.totalCents > 0 -> "PAID $" + "%.2f".format(p.totalCents / 100.0)
                        else -> "FREE PASS"
                    }
                    Text(paidLine, color = Color(0xFFCCDAB5), fontSize = 12.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        Text(p.listingTitle, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text("${p.listingCity}, ${p.listingState} · hosted by ${p.host}", style = MaterialTheme.typography.bodyMedium)

        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Fact("Pass", p.passName)
                Fact("Valid", "${fmtDate(p.startDate)} → ${fmtDate(p.endDate)}")
                Fact("Party", "${p.guests} guest${if (p.guests > 1) "s" else ""}")
                // Activities are one comma-separated string. For example, "bird-watching, fishing"
                // splits, trims, swaps hyphens for spaces and capitalises, becoming "Bird
                // watching, Fishing".
                Fact("Activities", p.activities.split(",").joinToString(", ") {
                    it.trim().replace("-", " ").replaceFirstChar { c -> c.uppercase() }
                })
                if (p.harvestLimit != null) Fact("Harvest limit", p.harvestLimit)
                if (p.waiverSigned) Fact("Waiver", "✓ Signed")
            }

            // Verification QR — host scans this to verify.
            val verifyUrl = "https://valtavia.example/ticket/" + p.id
            // The modifier order (clip, then white background, then padding) leaves a 6dp white
            // margin around the code inside the 120dp square, giving scanners a light border.
            Image(
                bitmap = qrBitmap(verifyUrl).asImageBitmap(),
                contentDescription = "Verification QR — host scans this",
                modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)).background(Color.White).padding(6.dp),
            )
        }

        // Property map of the host's zones.
        p.zonesGeoJson?.let { gj ->
            Text("🗺️ Property map — stay in the green", modifier = Modifier.padding(top = 14.dp), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall)
            // If the GeoJSON cannot be parsed or has no coordinates, ZoneCanvas draws nothing, but
            // the heading and legend around it still show.
            ZoneCanvas(gj)
            Text("🟡 boundary · 🟢 open to you · 🔴 restricted · E entrance · P parking",
                style = MaterialTheme.typography.bodySmall)
        }
        p.checkInNotes?.let {
            Surface(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), shape = RoundedCornerShape(10.dp), color = moss100) {
                Text("📍 Check-in: $it", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
            }
        }
        p.rules?.let { Text("Rules: $it", modifier = Modifier.padding(top = 10.dp), style = MaterialTheme.typography.bodySmall) }
        // Coordinates are shown to five decimal places.
        Text(
            "GPS ${"%.5f".format(p.lat)}, ${"%.5f".format(p.lng)} · Ticket ${p.code} · valid only in open zones during the window above.",
            modifier = Modifier.padding(top = 10.dp, bottom = 24.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun Fact(label: String, value: String) {
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        // The fixed 84dp label width lines up the values of every Fact row into one column.
        Text(label, modifier = Modifier.width(84.dp), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall)
        Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
    }
}

/** Draws the zone GeoJSON features (lines, polygons, points) on a canvas. */
@Composable
private fun ZoneCanvas(geoJson: String) {
    // Parsing is cached per GeoJSON string. Malformed JSON or a missing "features" array yields an
    // empty list instead of throwing.
    val features = remember(geoJson) {
        try {
            val arr = JSONObject(geoJson).getJSONArray("features")
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }
    if (features.isEmpty()) return
    // Bounding box → project lon/lat into the canvas (equirectangular, fine at property scale).
    var minLng = Double.MAX_VALUE; var maxLng = -Double.MAX_VALUE; var minLat = Double.MAX_VALUE; var maxLat = -Double.MAX_VALUE
    // Coordinates are read as [longitude, latitude], the GeoJSON order, and widen the bounding
    // box. For polygons only the outer ring (index 0) is visited, and other geometry types are
    // skipped.
    fun visit(c: JSONArray) { val lng = c.getDouble(0); val lat = c.getDouble(1)
        minLng = minOf(minLng, lng); maxLng = maxOf(maxLng, lng); minLat = minOf(minLat, lat); maxLat = maxOf(maxLat, lat) }
    for (f in features) {
        val g = f.optJSONObject("geometry") ?: continue
        when (g.optString("type")) {
            "LineString" -> { val a = g.getJSONArray("coordinates"); for (i in 0 until a.length()) visit(a.getJSONArray(i)) }
            "Polygon" -> { val ring = g.getJSONArray("coordinates").getJSONArray(0); for (i in 0 until ring.length()) visit(ring.getJSONArray(i)) }
            "Point" -> visit(g.getJSONArray("coordinates"))
        }
    }
    // If no coordinate was visited, the minimums are still Double.MAX_VALUE and exceed the
    // maximums, so nothing is drawn.
    if (minLng > maxLng) return
    // Each side gets 8% of the span plus 0.0001 degrees. The constant keeps the span non-zero for
    // a single point or a straight east-west or north-south line, which px and py divide by. For
    // example, a span of 0.01 gets 0.0009 of padding on each side.
    val padLng = (maxLng - minLng) * 0.08 + 0.0001
    val padLat = (maxLat - minLat) * 0.08 + 0.0001
    minLng -= padLng; maxLng += padLng; minLat -= padLat; maxLat += padLat
    val midLat = (minLat + maxLat) / 2
    // The ratio is height over width in ground distance, because a degree of longitude shrinks by
    // cos(latitude). For example, a box 0.01 in latitude and 0.02 in longitude at 60° gives 0.01 /
    // (0.02 × 0.5) = 1.0, a square canvas. Clamping to 0.4–1.4 bounds the canvas shape and
    // stretches maps outside that range.
    val ratio = ((maxLat - minLat) / ((maxLng - minLng) * cos(Math.toRadians(midLat)))).coerceIn(0.4, 1.4).toFloat()

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f / ratio)
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFFF5F2EA)),
    ) {
        // px maps minLng to 0 and maxLng to the full width. py is flipped because canvas y grows
        // downward, so maxLat maps to the top edge.
        fun px(lng: Double): Float = (((lng - minLng) / (maxLng - minLng)).toFloat()) * size.width
        fun py(lat: Double): Float = (((maxLat - lat) / (maxLat - minLat)).toFloat()) * size.height
        // Polygons first, then lines, points on top; within each, zones in ZoneKindComparator's order.
        val ordered = features.sortedWith(compareBy<JSONObject> {
            when (it.optJSONObject("geometry")?.optString("type")) {
                "Polygon" -> 0
                "LineString" -> 1
                else -> 2
            }
        }.then(ZoneKindComparator()))
        for (f in ordered) {
            val g = f.optJSONObject("geometry") ?: continue
            // A feature with no properties or no "kind" gets an empty kind and is drawn with the
            // default style.
            val kind = f.optJSONObject("properties")?.optString("kind") ?: ""
            when (g.optString("type")) {
                "LineString" -> {
                    val a = g.getJSONArray("coordinates")
                    val path = Path()
                    for (i in 0 until a.length()) { val c = a.getJSONArray(i)
                        if (i == 0) path.moveTo(px(c.getDouble(0)), py(c.getDouble(1))) else path.lineTo(px(c.getDouble(0)), py(c.getDouble(1))) }
                    // Lines use a 6px violet stroke whatever their kind.
                    drawPath(path, color = Color(0xFF7C3AED), style = Stroke(width = 6f))
                }
                "Polygon" -> {
                    val ring = g.getJSONArray("coordinates").getJSONArray(0)
                    val path = Path()
                    for (i in 0 until ring.length()) { val c = ring.getJSONArray(i)
                        if (i == 0) path.moveTo(px(c.getDouble(0)), py(c.getDouble(1))) else path.lineTo(px(c.getDouble(0)), py(c.getDouble(1))) }
                    // Closing the path joins the last vertex back to the first, so the fill and
                    // outline form a closed shape even when the ring does not repeat its first
                    // point.
                    path.close()
                    // Allowed zones get a translucent green fill (alpha 0x4D) with a dark green
                    // outline, and restricted zones a red fill (alpha 0x66) with a dark red
                    // outline. Any other kind is outlined only, in the boundary colour.
                    when (kind) {
                        "allowed" -> { drawPath(path, color = Color(0x4D4ADE80)); drawPath(path, color = Color(0xFF15803D), style = Stroke(width = 4f)) }
                        "restricted" -> { drawPath(path, color = Color(0x66EF4444)); drawPath(path, color = Color(0xFFB91C1C), style = Stroke(width = 4f)) }
                        else -> drawPath(path, color = Color(0xFFA16207), style = Stroke(width = 5f))
                    }
                }
                "Point" -> {
                    val c = g.getJSONArray("coordinates")
                    val center = Offset(px(c.getDouble(0)), py(c.getDouble(1)))
                    // The marker is a white disc with a dark ring. The 18px radius and the stroke
                    // widths are raw pixels, not dp, so markers look smaller on denser screens.
                    drawCircle(color = Color.White, radius = 18f, center = center)
                    drawCircle(color = Color(0xFF374826), radius = 18f, center = center, style = Stroke(width = 4f))
                }
            }
        }
    }
}
