/*
 * Shows IGridSelectorItem objects as RecyclerView rows and handles taps. A tap clears every
 * selected flag in the list, flags the tapped item, refreshes the changed rows and reports the
 * item to onSelectedItem. Selection lives in the items' own isSelected fields, so the list passed
 * in is the shared state and getSelectedItem reads it back. Each holder picks its icon, background
 * and title from the item's type and flags.
 */
package ro.altalia.datix.ui.views

import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.IGridSelectorItem
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.models.database.PersonType
import ro.altalia.datix.tools.drawable
import ro.altalia.datix.tools.inflate

class GridSelectorAdapter<T: IGridSelectorItem>
            (private val items: List<T>,
             private val viewTypeSmall: Boolean = false): RecyclerView.Adapter<GridSelectorAdapter.GridViewHolder<T>>() {

    /**
     * Invoked after the selection state has been updated, with the tapped item; while null, taps
     * still change the selection.
     */
    var onSelectedItem: ((T) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridSelectorAdapter.GridViewHolder<T> {
        // Every row uses the same layout, so viewType is ignored and viewTypeSmall alone picks the
        // compact one.
        val layoutResId = if(viewTypeSmall) R.layout.row_grid_selector_item_small else R.layout.row_grid_selector_item
        return GridViewHolder(parent.inflate(layoutResId))
    }

    override fun getItemCount() : Int = items.size

    override fun onBindViewHolder(holder: GridViewHolder<T>, position: Int) {
        val item = items[position]
        holder.bind(item)
        // Set again on every bind, replacing the listener from the holder's previous item.
        holder.itemView.setOnClickListener {
            this.clearSelection()
            item.isSelected = true
            // clearSelection already refreshed the old row; this refreshes the tapped one at the
            // holder's current position.
            notifyItemChanged(holder.adapterPosition)
            onSelectedItem?.invoke(item)
        }
    }

    /**
     * Returns the first flagged item in list order, or null when nothing is flagged.
     */
    fun getSelectedItem(): T? {
        items.forEach { type ->
            if(type.isSelected) {
                return type
            }
        }
        return null
    }

    fun clearSelection() {
        items.forEachIndexed { i, type ->
            if (type.isSelected) {
                type.isSelected = false
                notifyItemChanged(i)
            }
        }
    }

    class GridViewHolder<T: IGridSelectorItem>(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: T) {
            val labelListItemContainer = itemView.findViewById<LinearLayout>(R.id.list_item)
            itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.icon)
            // Items with a selectedIcon show selection by swapping the icon; others get a stroked
            // background, on the row itself when the layout has no list_item container, otherwise
            // on llContainer.
            if(item.selectedIcon != null) {

                if(item.isSelected) {
                    itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.selectedIcon!!)
                } else {
                    itemView.findViewById<ImageView>(R.id.ivIcon).setImageResource(item.icon)
                }

            } else if(labelListItemContainer == null) {
                itemView.background = getContainerBackground(item.isSelected)
            } else {
                itemView.findViewById<LinearLayout>(R.id.llContainer).background = getContainerBackground(item.isSelected)
                itemView.findViewById<LinearLayout>(R.id.llContainer).layoutParams = getContentGravity()
            }

            if(item is PersonType) {
                // PersonType ids index straight into the persons string array.
                val types = itemView.resources.getStringArray(R.array.persons)
                itemView.findViewById<TextView>(R.id.tvTitle).text = types[item.id]
            } else if(item is Category) {
                val mainTypes = itemView.resources.getStringArray(R.array.main_categories)
                val allTypes = itemView.resources.getStringArray(R.array.categories)
                // Ids 0 to 7 read main_categories; higher ids are shifted down by eight into
                // categories, so id 9 reads categories[1].
                if(item.id <= 7) {
                    itemView.findViewById<TextView>(R.id.tvTitle).text = mainTypes[item.id]
                } else {
                    itemView.findViewById<TextView>(R.id.tvTitle).text = allTypes[item.id - 8]
                }
            } else {
                itemView.findViewById<TextView>(R.id.tvTitle).text = item.getText()
            }

        }

        private fun getContainerBackground(isSelected: Boolean): Drawable? {
            if(isSelected)
                // Unselected rows get a null background, which removes a stroke left from earlier
                // binding of the same holder.
                return itemView.context.drawable(R.drawable.background_transparent_stroke_sky_blue_rounded)
            else
                return null
        }

        private fun getContentGravity(): FrameLayout.LayoutParams {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )

            // Positions repeat in groups of ten: position 10 gets START, 11 CENTER, 12 END and 13
            // to 19 CENTER.
            when(adapterPosition % 10) {
                0 -> params.gravity = Gravity.START
                1 -> params.gravity = Gravity.CENTER
                2 -> params.gravity = Gravity.END
                else -> params.gravity = Gravity.CENTER
            }

            return params
        }
    }
}
