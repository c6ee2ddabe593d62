package club.valtavia.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

/**
 * Keeps WebViews by key and the last map center/zoom so they outlive the composables that show them.
 *
 * A view can only have one parent, so [orphaned] detaches a view before it is mounted again
 * elsewhere. Cached WebViews are only destroyed by [clear].
 */
object ViewCache {
    /** Last map center/zoom. */
    var mapLat: Double = 44.5
    var mapLng: Double = -89.5
    var mapZoom: Double = 5.0

    /**
     * Not synchronized; WebViews must be used on the main thread, so calls belong there.
     */
    private val webViews = HashMap<String, WebView>()

    fun web(key: String): WebView? = webViews[key]

    fun putWeb(key: String, view: WebView) {
        webViews[key] = view
    }

    /** Detach from any current parent so the view can be mounted under another composable. */
    fun <T : View> T.orphaned(): T {
        (parent as? ViewGroup)?.removeView(this)
        return this
    }

    fun clear() {
        // Destroy before clearing, otherwise the views become unreachable and are never destroyed.
        webViews.values.forEach { it.destroy() }
        webViews.clear()
    }
}
