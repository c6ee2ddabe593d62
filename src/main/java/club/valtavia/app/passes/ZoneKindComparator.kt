package club.valtavia.app.passes

import java.util.Comparator

import kotlin.comparisons.compareValues

import org.json.JSONObject

/** Sorts zones by the priority of their kind. */
class ZoneKindComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        // A missing or unlisted kind scores 0 and sorts first.
        fun prio(t: JSONObject): Int = when (t.optJSONObject("properties")?.optString("kind")) {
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
