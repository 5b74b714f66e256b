/*
 * Reports the category at a fixed position in the adapter's list to the adapter's callback when a
 * view is clicked.
 */
package ro.altalia.datix.ui.categories

import android.view.View

internal class OtherCategoriesPositionClickListener(
    private val adapter: OtherCategoriesAdapter,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        adapter.categoriesAdapterCallBack(adapter.categories[position])
    }
}
