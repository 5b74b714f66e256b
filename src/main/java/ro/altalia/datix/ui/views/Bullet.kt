/*
 * A single dot view that inflates its own layout and swaps the background of its ImageView between
 * a primary and a gray circle drawable to show a selected or unselected state.
 */
package ro.altalia.datix.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import ro.altalia.datix.R

class Bullet: FrameLayout {

    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        // Attaches the inflated layout as a child of this FrameLayout, which is what lets ivBullet
        // be found by id later.
        View.inflate(getContext(), R.layout.view_bullet, this)

    }

    fun markAsSelected() {
        findViewById<ImageView>(R.id.ivBullet).background = ContextCompat.getDrawable(context, R.drawable.circle_primary)
    }

    fun markAsUnselected() {
        findViewById<ImageView>(R.id.ivBullet).background = ContextCompat.getDrawable(context, R.drawable.circle_gray)
    }
}
