/*
 * Robolectric test of the tab shell on MainActivity: every tab label is in the bar, the app opens
 * on the map, and the MapView leaves the view hierarchy when another tab is chosen. The Browse and
 * Account WebViews are checked through Robolectric's WebView shadow, which must report Api.BASE
 * and its /account page as the last loaded URLs.
 */
package club.valtavia.app

import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import club.valtavia.app.data.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnMapAndEachTabShowsItsScreen() {
        Tab.entries.forEach { rule.onNodeWithText(it.label).assertExists() }
        assertNotNull(rule.view<MapView>())
        rule.onNodeWithText("Passes").performClick()
        rule.onNodeWithText("🎟️ My Passes").assertExists()
        assertNull(rule.view<MapView>())
        rule.onNodeWithText("Browse").performClick()
        assertEquals(Api.BASE, shadowOf(rule.view<WebView>()).lastLoadedUrl)
        rule.onNodeWithText("Account").performClick()
        assertEquals(Api.BASE + "/account", shadowOf(rule.view<WebView>()).lastLoadedUrl)
        rule.onNodeWithText("Map").performClick()
        assertNotNull(rule.view<MapView>())
    }
}
