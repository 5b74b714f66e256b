/*
 * Reports OPEN or CLOSED to a callback on each layout pass of the activity's content view, judged
 * by how far the bottom of the visible frame falls short of the view's height. The callback may be
 * set after construction.
 */
package ro.altalia.datix.tools

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

class KeyboardManager(private val activity: Activity?) {

    var onKeyboardChangedStatus: ((KeyboardStatus) -> Unit)? = null

    init {
        initLogic()
    }

    private fun initLogic() {
        activity?.apply {
            val rootView = findViewById<View>(android.R.id.content)

            // Nothing is attached for a null, viewless, finishing or destroyed activity, so the
            // callback never fires.
            if (rootView == null || isDestroyed || isFinishing) {
                return
            }
            val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val r = Rect()
                    rootView.getWindowVisibleDisplayFrame(r)
                    // Example: a height of 2000 and a visible bottom of 1200 give 800, which is
                    // over the 300 threshold, so OPEN.
                    val heightDiff: Int = rootView.height - r.bottom
                    if (heightDiff > rootView.height * 0.15) { // if more than 15% of the screen, it's probably a keyboard...
                        onKeyboardChangedStatus?.invoke(KeyboardStatus.OPEN)
                    } else {
                        onKeyboardChangedStatus?.invoke(KeyboardStatus.CLOSED)
                    }
                }
            }
            rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        }
    }

}
