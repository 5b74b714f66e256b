/*
 * Shows a list of Category objects as grid cells with a single selection. The selection flag lives
 * on the Category objects themselves, not in the adapter. A click clears every selected item,
 * marks the clicked one, reports it through onSelectedItem and redraws the changed cells.
 * GridViewHolder.bind then chooses the icon, highlight and title from that flag and the category
 * id.
 */
package ro.altalia.datix.ui.categories

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.row_grid_selector_item_small.view.*

import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.tools.inflate

class CategoriesAdapter(private val items: List<Category>) :
    RecyclerView.Adapter<CategoriesAdapter.GridViewHolder>() {

    /**
     * Runs after the clicked item is already marked selected. While it is null, a click only
     * changes the highlight.
     */
    var onSelectedItem: ((Category) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        return GridViewHolder(parent.inflate(R.layout.row_grid_selector_item_small))
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The listener captures the item of this binding, but it reads the holder's adapter
        // position at click time to pick the cell to redraw.
        holder.itemView.setOnClickListener {
            // Clearing first leaves exactly one selected item in this list. Clicking an already
            // selected cell clears it and then marks it again.
            clearSelection()
            item.isSelected = true
            onSelectedItem?.invoke(item)
            notifyItemChanged(holder.adapterPosition)
        }
    }

    /**
     * Also called by the fragment when a choice outside the grid is made, so no cell stays
     * highlighted.
     */
    fun clearSelection() {
        items.forEachIndexed { index, category ->
            if (category.isSelected) {
                category.isSelected = false
                notifyItemChanged(index)
            }
        }
    }

    class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Category) {
            val mainCategories = itemView.resources.getStringArray(R.array.main_categories)
            val categories = itemView.resources.getStringArray(R.array.categories)
            itemView.ivIcon.setImageResource(item.icon)
            if (item.isSelected) {
                // With no selected icon, the normal icon set above is kept.
                item.selectedIcon?.let { itemView.ivIcon.setImageResource(it) }
                itemView.llContainer.setBackgroundResource(R.drawable.background_transparent_stroke_sky_blue_rounded_inside_cardview)
            } else {
                itemView.ivIcon.setImageResource(item.icon)
                itemView.llContainer.background = null
            }

            // Ids up to 7 are main categories; higher ids index the secondary list from 8 on
            if (item.id <= 7)
            {
                // For example, id 3 shows mainCategories[3].
                itemView.tvTitle.text = mainCategories[item.id]
            }
            else {
                // For example, id 9 shows categories[1].
                itemView.tvTitle.text = categories[(item.id)-8]
            }
        }
    }
    class ViewHolder(val textView: View) : RecyclerView.ViewHolder(textView)
}
