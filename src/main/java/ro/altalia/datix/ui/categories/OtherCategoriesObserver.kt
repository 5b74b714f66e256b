/*
 * Rebuilds the dialog's list each time the observed categories change, installing a new adapter
 * whose item click reports the category to the fragment's callbacks and dismisses it. A null list
 * throws at categories!!.
 */
package ro.altalia.datix.ui.categories

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Category

internal class OtherCategoriesObserver(private val fragment: OtherCategorySelectDialogFragment) : Observer<List<Category>> {


    override fun onChanged(categories: List<Category>?) {

        fragment.requireView().findViewById<RecyclerView>(R.id.rvOther).adapter = OtherCategoriesAdapter(categories!!) {
            fragment.callbacks?.onOtherCategorySelected(it)
            fragment.dismiss()
        }
        fragment.requireView().findViewById<RecyclerView>(R.id.rvOther).layoutManager = LinearLayoutManager(fragment.context)


    }
}
