package club.valtavia.app.data

import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Minimal HTTP client that reuses the WebView login session. */
object Api {
    /**
     * Also the URL whose cookies are read, so requests and session lookup share one origin.
     */
    const val BASE = "https://trailpermit.example"
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Session cookie shared with the in-app WebView (same default CookieManager). */
    fun sessionCookie(): String? =
        CookieManager.getInstance().getCookie(BASE)?.takeIf { it.contains("wp_session") }

    /**
     * Only checks that a cookie containing wp_session exists; the server is not asked.
     */
    fun isLoggedIn(): Boolean = sessionCookie() != null

    /** GET → parsed JSON object, or null on an unsuccessful response, empty body or any error. */
    suspend fun getJson(path: String): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(BASE + path)
                .header("User-Agent", "ValtaViaAndroid/1.0")
                .apply { sessionCookie()?.let { header("Cookie", it) } }
                .build()
            // use closes the response even on the early null returns.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                // A present but empty body makes JSONObject throw, and the catch turns that into
                // null.
                JSONObject(resp.body?.string() ?: return@use null)
            }
        } catch (e: Exception) {
            null
        }
    }
}
