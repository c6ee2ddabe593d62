/*
 * Builds the app's root UI: a Material theme, a Scaffold whose bottom bar has one item per Tab
 * entry, and a content area showing the selected tab's screen. The selected tab is
 * rememberSaveable state, written both by the bar and by the Passes screen's log-in callback. Only
 * the current screen is composed, so leaving a tab disposes its screen. WebScreen therefore takes
 * its WebView from ViewCache by key, building and loading one only when the cache has none, so a
 * page keeps its state across tab switches.
 */
package club.valtavia.app

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import club.valtavia.app.ViewCache.orphaned
import club.valtavia.app.data.Api
import club.valtavia.app.map.MapScreen
import club.valtavia.app.passes.PassesScreen
import club.valtavia.app.ui.moss100
import club.valtavia.app.ui.moss700

/** The app: a bottom bar over the four tabs, opening on Map. */
@Composable
fun App() {
    MaterialTheme(colorScheme = lightColorScheme(primary = moss700, secondaryContainer = moss100)) {
        // rememberSaveable keeps the chosen tab across activity recreation; a fresh start opens on
        // Map.
        var tab by rememberSaveable { mutableStateOf(Tab.Map) }
        Scaffold(bottomBar = {
            NavigationBar {
                // The bar follows the order of Tab.entries, and the exhaustive when below means a
                // new Tab entry won't compile until it gets an icon.
                Tab.entries.forEach { t ->
                    val icon = when (t) {
                        Tab.Map -> Icons.Filled.Place
                        Tab.Passes -> Icons.Filled.DateRange
                        Tab.Browse -> Icons.Filled.Search
                        Tab.Account -> Icons.Filled.AccountCircle
                    }
                    NavigationBarItem(selected = tab == t, onClick = { tab = t },
                        icon = { Icon(icon, null) }, label = { Text(t.label) })
                }
            }
        }) { padding ->
            Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                // Switching tabs replaces the composed screen, which disposes the previous one and
                // runs its cleanup.
                when (tab) {
                    Tab.Map -> MapScreen()
                    // Passes asks for the Account tab by writing tab, the same state the bar
                    // writes.
                    Tab.Passes -> PassesScreen(onOpenAccount = { tab = Tab.Account })
                    // Browse and Account use different keys, so each keeps its own WebView and
                    // page; a shared key would show one page in both tabs.
                    Tab.Browse -> WebScreen("browse", Api.BASE)
                    Tab.Account -> WebScreen("account", Api.BASE + "/account")
                }
            }
        }
    }
}

/** The web site's page in a WebView kept in [ViewCache] under [key], so it survives tab switches. */
@Composable
private fun WebScreen(key: String, url: String) {
    AndroidView(modifier = Modifier.fillMaxSize().statusBarsPadding(), factory = { ctx ->
        (ViewCache.web(key) ?: WebView(ctx).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // With a WebViewClient set, links the page follows load inside this WebView instead of
            // being handed to another app.
            webViewClient = WebViewClient()
            loadUrl(url)
            // Stored before the view is returned, so the next visit with this key finds it.
            ViewCache.putWeb(key, this)
        }).orphaned()
    })
}
