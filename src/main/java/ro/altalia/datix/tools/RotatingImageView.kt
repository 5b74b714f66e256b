package ro.altalia.datix.tools

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.ImageView
import java.util.Locale

class RotatingImageView : ImageView {
    private var bitmap: Bitmap? = null
    private var tempBitmap: Bitmap? = null
    private var rotatedBitmap: Bitmap? = null

    // Bitmap of the current drawable, which must be a BitmapDrawable
    private val bitmapResource: Bitmap?
        get() {
            // A null result here means nothing is drawn over the base image.
            if (bitmap == null) {
                var bitmapRes: Bitmap? = null
                val d = this.drawable
                // Null until the view has a nonzero size. A drawable that is not a BitmapDrawable
                // throws ClassCastException.
                if (d != null && width != 0 && height != 0) bitmapRes = (d as BitmapDrawable).bitmap
                return bitmapRes
            }
            return bitmap
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * A new bitmap copy is made on every draw.
     */
    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A matrix of its own: the view's matrix is its transform, and is read again on each call
        val matrix = Matrix().apply { postRotate(180f) }
        if (this.bitmapResource == null) return
        // left-to-right locales draw the bitmap as is, others draw it rotated
        if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_LTR) rotatedBitmap =
            bitmapResource?.copy(Bitmap.Config.ARGB_8888, true)
        else {
            // Rotates a mutable ARGB_8888 copy, so the drawable's own bitmap is left unchanged.
            tempBitmap = bitmapResource?.copy(Bitmap.Config.ARGB_8888, true)
            rotatedBitmap = Bitmap.createBitmap(
                tempBitmap!!, 0, 0,
                tempBitmap!!.width, tempBitmap!!.height, matrix, true
            )
        }
        // Drawn unscaled at the top-left, over what super.onDraw already drew.
        if (rotatedBitmap != null) canvas.drawBitmap(rotatedBitmap!!, 0f, 0f, null)
    }
}
