/*
 * Shows a fixed list of categories in a RecyclerView, inflating one row_other_categories row per
 * item and binding its icon and text. Clicking a row hands that row's Category to the callback
 * given at construction, and the list is read by index on each bind.
 */
package ro.altalia.datix.ui.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Category

class OtherCategoriesAdapter(
    val categories: List<Category>,
    internal val categoriesAdapterCallBack: (category: Category) -> Unit
) : RecyclerView.Adapter<OtherCategoriesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_other_categories, parent, false)
        return ViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(category: Category) {
            itemView.findViewById<ImageView>(R.id.ivOtherCategory).setImageResource(category.icon)
            itemView.findViewById<TextView>(R.id.tvTitle).text = category.text
            // A new listener is set on every bind, so a recycled row reports the category it was
            // bound to last.
            itemView.setOnClickListener {
                // pass the clicked category to the callback
                categoriesAdapterCallBack.invoke(category)
            }
        }
    }
}
