/*
 * Renders Person rows with a name, a type label and a delete icon. Assigning list rebinds every
 * row. A tap on the delete icon only hands that Person to onDeleteItem and leaves removal to the
 * caller.
 */
package ro.altalia.datix.ui.persons

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.row_person.view.*

import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.tools.inflate

class PersonsListAdapter : RecyclerView.Adapter<PersonsListAdapter.PersonsViewHolder>() {
    var list: List<Person> = arrayListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Read at click time, so it may be set after rows are bound; while it is null, delete taps do
     * nothing.
     */
    var onDeleteItem: ((item: Person) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PersonsViewHolder(parent.inflate(R.layout.row_person))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: PersonsViewHolder, position: Int) {
        val item = list[position]
        holder.bind(item)
        holder.itemView.findViewById<ImageView>(R.id.ivDelete).setOnClickListener {
            onDeleteItem?.invoke(item)
        }

        // Hides the separator only on the final row: with three items, position 2 gives 2 >= 2, so
        // that row has no line.
        if (holder.adapterPosition >= list.size - 1) {
            holder.itemView.vSeparator.visibility = View.GONE
        } else {
            holder.itemView.vSeparator.visibility = View.VISIBLE
        }
    }

    class PersonsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: Person) {
            val personTypes = itemView.resources.getStringArray(R.array.persons)

            itemView.tvTitle.text = item.personName
            // personType must be a valid index into the persons string array.
            itemView.tvSubtitle.text = personTypes[item.personType.toInt()]
        }
    }
}
