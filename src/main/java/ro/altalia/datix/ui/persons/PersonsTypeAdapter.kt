/*
 * Shows a fixed list of PersonType entries as grid cells that can be tapped to select. The
 * selection lives in each item's isSelected flag. A tap clears every flagged item, flags the
 * tapped one and notifies only the changed rows, and selectedItem then reads the flags back.
 */
package ro.altalia.datix.ui.persons

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.row_grid_selector_item.view.*

import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.PersonType
import ro.altalia.datix.tools.inflate

class PersonsTypeAdapter(private val items: List<PersonType>) : RecyclerView.Adapter<PersonsTypeAdapter.GridViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            GridViewHolder(parent.inflate(R.layout.row_grid_selector_item))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
        holder.itemView.setOnClickListener {
            // Clearing before flagging leaves the tapped entry as the only selection;
            // adapterPosition gives the row's current position at tap time.
            clearSelection()
            item.isSelected = true
            notifyItemChanged(holder.adapterPosition)
        }
    }

    fun clearSelection() {
        items.forEachIndexed { index, personType ->
            if (personType.isSelected) {
                personType.isSelected = false
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Returns the first flagged entry, or null when no entry is flagged.
     */
    val selectedItem: PersonType?
        get() {
            return items.firstOrNull { it.isSelected }
        }

    class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: PersonType) {
            val personTypes = itemView.resources.getStringArray(R.array.persons)

            itemView.llContainer.layoutParams = getContentGravity()
            itemView.ivIcon.setImageResource(item.icon)
            // item.id must index the persons string array.
            itemView.tvTitle.text = personTypes[item.id]
            // If selectedIcon is null, the icon set above stays.
            if (item.isSelected) {
                item.selectedIcon?.let { itemView.ivIcon.setImageResource(it) }
            } else {
                itemView.ivIcon.setImageResource(item.icon)
            }
        }

        private fun getContentGravity(): FrameLayout.LayoutParams {
            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val position = adapterPosition
            // Position 12 gives 2 and aligns to END, position 10 gives 0 and aligns to START, and
            // any other remainder, such as 1 or 5, centres the content.
            val visibleArea = position % 10
            when (visibleArea) {
                0 -> layoutParams.gravity = Gravity.START
                2 -> layoutParams.gravity = Gravity.END
                else -> layoutParams.gravity = Gravity.CENTER
            }
            return layoutParams
        }
    }
}
