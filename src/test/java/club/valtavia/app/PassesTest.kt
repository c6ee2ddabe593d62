/*
 * Robolectric tests of the Passes tab: syncing with the session cookie, passes from passes.json
 * with no server, the logged-out and logged-in empty states, the ticket view for each pass kind,
 * an unreadable saved file, and ZoneKindComparator's order. logIn puts a wp_session cookie for
 * Api.BASE into the WebView CookieManager, and the sync test checks that this cookie reaches the
 * server on every /api/mobile/passes request. The stubs/passes.json fixture is read relative to
 * the working directory.
 */
package club.valtavia.app

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import club.valtavia.app.data.Api
import club.valtavia.app.data.PassesRepo
import club.valtavia.app.passes.ZoneKindComparator
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class PassesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val saved get() = File(rule.activity.filesDir, "passes.json")

    /**
     * The cookie is set on the CookieManager shared with the WebViews, which is where the sync is
     * expected to find it.
     */
    private fun logIn() = CookieManager.getInstance().setCookie(Api.BASE, "wp_session=t1")

    private fun waitFor(text: String) = rule.waitUntil(5000) { rule.shows(text) }

    @Test
    fun loggedInSyncsOnOpenAndWithSyncNow() = StandIn.start().use { server ->
        logIn()
        rule.onNodeWithText("Passes").performClick()
        waitFor("Hemlock Ridge")
        // Deleting the file makes the later exists() prove that Sync now wrote it again.
        saved.delete()
        rule.onNodeWithText("Sync now").performClick()
        // Waits until the file is back and the button reads "Sync now" again.
        rule.waitUntil(5000) { saved.exists() && rule.shows("Sync now") }
        // Every recorded request is drained; two passes syncs are expected, one when the tab opens
        // and one from Sync now.
        val syncs = List(server.requestCount) { server.takeRequest() }.filter { it.path == "/api/mobile/passes" }
        assertEquals(listOf("wp_session=t1", "wp_session=t1"), syncs.map { it.getHeader("Cookie") })
    }

    @Test
    fun storedPassesShowWithNoNetwork() {
        // No server is started here, so only the saved file can supply the passes.
        saved.writeText(File("stubs/passes.json").readText())
        logIn()
        rule.onNodeWithText("Passes").performClick()
        waitFor("Sync now")
        assertTrue(rule.shows("Hemlock Ridge"))
    }

    @Test
    fun loggedOutAndEmptyAsksToLogInAndOpensAccount() {
        rule.onNodeWithText("Passes").performClick()
        rule.onNodeWithText("Log in once to sync your passes for offline use.").assertExists()
        rule.onNodeWithText("Log in").performClick()
        // Log in switches to the Account tab, whose WebView has loaded the /account page.
        assertEquals(Api.BASE + "/account", shadowOf(rule.view<WebView>()).lastLoadedUrl)
    }

    @Test
    fun loggedInAndEmptySaysSo() {
        logIn()
        rule.onNodeWithText("Passes").performClick()
        waitFor("No passes yet")
    }

    @Test
    fun ticketShowsThePassAndEachPaidLine() {
        saved.writeText(File("stubs/passes.json").readText())
        rule.onNodeWithText("Passes").performClick()
        rule.onNodeWithText("Hemlock Ridge", substring = true).performClick()
        // Every line the ticket for Hemlock Ridge must show.
        listOf("VV-7Q3K", "PAID $25.00", "Day Pass", "2 guests", "Deer hunting, Fly fishing", "1 antlerless deer",
            "✓ Signed", "🗺️ Property map — stay in the green", "📍 Check-in: Text the host on arrival; park by the red gate.",
            "Rules: No ATVs. Pack out all trash.", "GPS 44.52300, -89.47400", "Stevens Point, WI · hosted by Anna Berg",
        ).forEach { assertTrue(it, rule.shows(it)) }
        rule.onNodeWithContentDescription("Verification QR — host scans this").assertExists()
        // A member pass and a free pass each show their own paid line in place of the price.
        mapOf("Plover River Bottoms" to "🎫 MEMBER PASS", "Black River Woods" to "FREE PASS").forEach { (title, paid) ->
            rule.onNodeWithText("← All passes").performClick()
            // The list may be longer than the screen, so it is scrolled to the title before
            // clicking.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(title, substring = true))
            rule.onNodeWithText(title, substring = true).performClick()
            rule.onNodeWithText(paid).assertExists()
        }
    }

    @Test
    fun unreadableSavedPassesGiveNone() {
        saved.writeText("{not json")
        assertEquals(emptyList<Any>(), PassesRepo.load(rule.activity))
    }

    @Test
    fun zonesSortByKindWithUnknownKindsFirst() {
        val zones = listOf("parking", "trail", "restricted", "mystery", "allowed")
            .map { JSONObject().put("properties", JSONObject().put("kind", it)) }
        // Unknown kinds come first, then allowed, restricted, trail and parking, whatever the
        // input order.
        assertEquals(listOf("mystery", "allowed", "restricted", "trail", "parking"),
            zones.sortedWith(ZoneKindComparator()).map { it.getJSONObject("properties").getString("kind") })
    }
}
