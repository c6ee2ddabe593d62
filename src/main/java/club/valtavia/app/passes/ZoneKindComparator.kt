package club.valtavia.app.passes

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

/** Компаратор для сортировки зон по приоритету типа. */
class ZoneKindComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Non-JSONObject elements throw ClassCastException; a missing or unlisted kind scores 0
        // and sorts first.
        fun prio(t: T): Int = when ((t as JSONObject).optJSONObject("properties")?.optString("kind")) {
            "restricted" -> 2
            "trail"      -> 3
            "parking"    -> 4
            "entrance"   -> 4
            "allowed"    -> 1
            else         -> 0
        }
        // Ascending order; parking and entrance tie.
        return compareValues(prio(a), prio(b))
    }
}
