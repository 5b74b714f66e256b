/*
 * View and model helpers: one flips a view 180 degrees for right-to-left locales, the other turns
 * an incident's integer harm score into a display label.
 */
package ro.altalia.datix.tools

import android.text.TextUtils
import android.view.View
import java.util.Locale
import ro.altalia.datix.data.models.database.Incident

/**
 * Rotate 180 depending on Layout Direction
 */
internal fun View.forceAlignWithLayoutDirection() {
    // Only non-LTR locales reach the rotation, and nothing resets it to 0 afterwards.
    if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR)
        return

    rotation = 180f
}

internal fun Incident.getHarmScoreAsString(): String {
    // Scores 1 to 14 map to labels, and anything else, including 0 or negatives, yields "None".
    return when (this.harmScore) {
        1 -> "Near Miss"
        2 -> "Minor"
        3 -> "Moderate"
        4 -> "Major"
        5 -> "Catastrophic"
        6 -> "Category A"
        7 -> "Category B"
        8 -> "Category C"
        9 -> "Category D"
        10 -> "Category E"
        11 -> "Category F"
        12 -> "Category G"
        13 -> "Category H"
        14 -> "Category I"
        else -> "None"
    }
}
