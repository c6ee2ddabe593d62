package club.valtavia.app

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule

/** The first view of type [T] on the activity's screen, or null. */
inline fun <reified T : View> AndroidComposeTestRule<*, MainActivity>.view(): T? {
    waitForIdle()
    return views(activity.window.decorView).firstNotNullOfOrNull { it as? T }
}

fun views(v: View): Sequence<View> =
    sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())
