package club.valtavia.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** The first view of type [T] on the activity's screen, or null. */
inline fun <reified T : View> AndroidComposeTestRule<*, MainActivity>.view(): T? {
    waitForIdle()
    return views(activity.window.decorView).firstNotNullOfOrNull { it as? T }
}

fun views(v: View): Sequence<View> =
    sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

/** Whether some text on screen contains [text]. */
fun AndroidComposeTestRule<*, MainActivity>.shows(text: String) =
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** Runs the main looper, its clock advancing, while background work goes on: until [done], or [times] steps of 150 ms. */
fun settle(times: Int = 100, done: () -> Boolean = { false }) {
    for (i in 1..times) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(50)
    }
}
