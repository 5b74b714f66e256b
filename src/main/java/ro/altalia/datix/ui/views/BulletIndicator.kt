/*
 * Builds a horizontal row of Bullet views from XML attributes, filling the first bullets to mark a
 * position in a sequence. The two-argument constructor runs the three-argument one first, which
 * inflates the layout and sets the orientation, and then reads bulletCount and bulletSelected to
 * add the bullets; neither the one-argument nor a direct three-argument call adds any.
 */
package ro.altalia.datix.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import ro.altalia.datix.R

/**
 * this is a view which shows multiple dots (bullets) to show sequence position
 */
class BulletIndicator: LinearLayout {

    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0) {
        if(attrs != null) {
            provideAttributes(attrs)
        }
    }

    private fun provideAttributes(attrs: AttributeSet) {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.BulletIndicator, 0, 0)
        try {
            drawBullets(
                attributes.getInteger(R.styleable.BulletIndicator_bulletCount, 0),
                attributes.getInteger(R.styleable.BulletIndicator_bulletSelected, 0))
        } finally {
            // Runs in finally so the TypedArray is returned even if drawing throws.
            attributes.recycle()
        }
    }

    private fun drawBullets(totalPositions: Int, currentPosition: Int) {
        for (i in 0 until totalPositions) {
            val bullet = Bullet(context)
            // The selected value is a count, not an index: with bulletCount 4 and bulletSelected
            // 2, bullets 0 and 1 get the primary circle and 2 and 3 the gray one.
            if(i < currentPosition)
                bullet.markAsSelected()
            else
                bullet.markAsUnselected()
            addView(bullet)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        View.inflate(getContext(), R.layout.view_bullet_indicator, this)
        orientation = HORIZONTAL
    }

}
