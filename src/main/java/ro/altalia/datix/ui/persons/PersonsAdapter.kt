/*
 * Shows saved persons in a RecyclerView, one row each with the name and a type label. The host
 * sets onDeleteItem, and each row's delete icon calls it with that row's person. Setting list
 * redraws every row.
 */
package ro.altalia.datix.ui.persons

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.row_person.view.*

import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.tools.inflate

class PersonsAdapter : RecyclerView.Adapter<PersonsAdapter.PersonsViewHolder>() {

    var list: List<Person> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onDeleteItem: ((person: Person) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PersonsViewHolder(parent.inflate(R.layout.row_person))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: PersonsViewHolder, position: Int) {
        val item = list[position]
        holder.bind(item)
        holder.itemView.ivDelete.setOnClickListener {
            onDeleteItem?.invoke(item)
        }

        // Hides the separator only on the final row. With 3 items, position 2 is at least 3 - 1
        // and gets GONE. The else branch shows it again on recycled views.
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
            // personType is parsed as an index into R.array.persons, so a type of "1" shows the
            // second label.
            itemView.tvSubtitle.text = personTypes[item.personType.toInt()]
        }
    }
}
