/*
 * Stand-in for the outside servers the app calls, which can't be reached here: the web site's API
 * (trailpermit.example), the USGS and Esri tile servers and Wisconsin's parcel service. One okhttp
 * MockWebServer on 127.0.0.1:18443, reached as the https proxy through the JVM settings in surefire's
 * argLine; it answers from the data files beside it.
 */
package standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.imageio.ImageIO
import javax.net.ServerSocketFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandIn {
    const val PORT = 18443 // as -Dhttps.proxyPort

    /** Starts the stand-in; close it when done. */
    fun start(): MockWebServer = MockWebServer().apply {
        val pw = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/standin-server.p12").inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pw) }
        useHttps(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory, true)
        protocols = listOf(Protocol.HTTP_1_1) // h2 sends no Host header
        serverSocketFactory = object : ServerSocketFactory() { // TCP_NODELAY, else each response stalls
            override fun createServerSocket() = object : ServerSocket() {
                override fun accept() = super.accept().apply { tcpNoDelay = true }
            }
            override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
            override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()
        }
        dispatcher = object : Dispatcher() {
            // Every request is peeked as this, so a tunnel turns into TLS after its CONNECT.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), PORT)
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        return when (request.getHeader("Host")?.substringBefore(':')) {
            "trailpermit.example" -> when {
                path == "/api/mobile/passes" ->
                    if (request.getHeader("Cookie").orEmpty().contains("wp_session")) json(File("stubs/passes.json").readText())
                    else MockResponse().setResponseCode(401)
                path == "/api/mobile/places" -> url.queryParameter("bbox")?.let { bbox ->
                    val (w, s, e, n) = bbox.split(",").map(String::toDouble)
                    val places = data("places.json", "places").filter {
                        it.getDouble("lng") in w..e && it.getDouble("lat") in s..n
                    }
                    json(JSONObject().put("places", JSONArray(places)).toString())
                } ?: MockResponse().setResponseCode(400)
                else -> MockResponse().setResponseCode(404)
            }
            "services3.arcgis.com" -> if (!path.endsWith("/query")) MockResponse().setResponseCode(404)
                else url.queryParameter("geometry")?.let { envelope ->
                    val (w, s, e, n) = envelope.split(",").map(String::toDouble)
                    val parcels = data("parcels.json", "features").filter { f ->
                        val rings = f.getJSONObject("geometry").getJSONArray("rings")
                        val points = (0 until rings.length()).flatMap { r ->
                            rings.getJSONArray(r).let { ring -> (0 until ring.length()).map { ring.getJSONArray(it) } }
                        }
                        points.minOf { it.getDouble(0) } <= e && points.maxOf { it.getDouble(0) } >= w &&
                            points.minOf { it.getDouble(1) } <= n && points.maxOf { it.getDouble(1) } >= s
                    }
                    json(JSONObject().put("features", JSONArray(parcels)).toString())
                } ?: MockResponse().setResponseCode(400)
            "basemap.nationalmap.gov", "server.arcgisonline.com" ->
                if (Regex(".*/tile/\\d+/\\d+/\\d+").matches(path)) MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(tile(path)))
                else MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    private fun data(file: String, key: String): List<JSONObject> =
        JSONObject(File("stubs/$file").readText()).getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** A 256x256 PNG in one colour per layer, with a darker edge so the tile grid shows. */
    private fun tile(path: String): ByteArray {
        val fill = when {
            "USGSImageryTopo" in path -> Color(0xC8, 0xB8, 0x8A)
            "USGSImageryOnly" in path -> Color(0x5E, 0x7D, 0x4A)
            else -> Color(0x3E, 0x6A, 0x8C)
        }
        // Each tile is one flat colour chosen by layer name, with the z/y/x numbers in the path
        // ignored, unlike the real USGS and Esri tile servers, which return map imagery for the
        // requested tile.
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = fill.darker(); fillRect(0, 0, 256, 256); color = fill; fillRect(2, 2, 252, 252); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
