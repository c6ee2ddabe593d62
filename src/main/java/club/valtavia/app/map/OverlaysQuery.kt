package club.valtavia.app.map

import okhttp3.Request
import org.json.JSONObject

/** GET url?params, returning parsed JSON (null on non-2xx / empty body / error). */
internal fun queryJson(url: String, params: String): JSONObject? = try {
    // Params are appended as given, so callers must URL-encode them.
    Overlays.http.newCall(
        Request.Builder()
            .url("$url?$params")
            .header("User-Agent", "ExampleAppAndroid/1.0 (app.example)")
            .build()
    ).execute().use { if (!it.isSuccessful) null else JSONObject(it.body?.string() ?: return null) }
} catch (e: Exception) { null }
