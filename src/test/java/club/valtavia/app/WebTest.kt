/*
 * Checks, under Robolectric, two things about MainActivity's web tabs. The Browse tab's WebView
 * loads Api.BASE with JavaScript on, survives a trip to Map and back, and is gone from ViewCache
 * once the activity scenario closes. A wp_session cookie set after opening Account lets Passes
 * reach a screen showing "Sync now".
 */
package club.valtavia.app

import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import club.valtavia.app.data.Api
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun browseKeepsItsWebViewAcrossTabsUntilTheActivityFinishes() {
        rule.onNodeWithText("Browse").performClick()
        val web = rule.view<WebView>()!!
        assertEquals(Api.BASE, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        rule.onNodeWithText("Map").performClick()
        rule.onNodeWithText("Browse").performClick()
        // assertSame compares identity, so a new WebView built on return fails here even if it
        // loaded the same URL.
        assertSame(web, rule.view<WebView>())
        rule.activityRule.scenario.close()
        assertNull(ViewCache.web("browse"))
    }

    @Test
    fun sessionCookieFromTheAccountPageLogsTheAppIn() {
        rule.onNodeWithText("Account").performClick()
        assertEquals(Api.BASE + "/account", shadowOf(rule.view<WebView>()).lastLoadedUrl)
        CookieManager.getInstance().setCookie(Api.BASE, "wp_session=abc; path=/") // as the site does on log in
        rule.onNodeWithText("Passes").performClick()
        // waitUntil polls for up to 5000 ms, and shows matches substrings, so any text containing
        // "Sync now" passes.
        rule.waitUntil(5000) { rule.shows("Sync now") }
    }
}
