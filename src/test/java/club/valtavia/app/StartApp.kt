package club.valtavia.app

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import club.valtavia.app.data.Api
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandIn

/**
 * Starts the app against the stand-in (`mvn -B test -Dtest=StartApp`): logs in as the web site would,
 * opens each tab, prints what it shows and saves a screenshot of it under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() = StandIn.start().use {
        CookieManager.getInstance().setCookie(Api.BASE, "wp_session=start")
        File("target/screens").mkdirs()
        Tab.entries.forEach { tab ->
            rule.onNodeWithText(tab.label).performClick()
            repeat(3) { settle(30); rule.onRoot().captureToImage() } // drawing asks for the map's tiles
            println("== ${tab.label}")
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
            rule.view<WebView>()?.let { println("WebView " + shadowOf(it).lastLoadedUrl) }
            val shot = rule.onRoot().captureToImage().asAndroidBitmap()
            File("target/screens/${tab.label}.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
