/*
 * Shows pending incidents in a RecyclerView, with one row per incident holding its position number
 * and formatted date. Assigning a new list redraws every row.
 */
package ro.altalia.datix.ui.pending

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.tools.inflate

class PendingAdapter() : RecyclerView.Adapter<PendingAdapter.PendingViewHolder>() {

    var list: List<Incident> = ArrayList()
        set(value) {
            field = value
            // The whole list is replaced, so every row is rebound and no per-item change is
            // computed.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingViewHolder {
        return PendingViewHolder(parent.inflate(R.layout.row_pending))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: PendingViewHolder, position: Int) {
        // The full list goes to the holder so it can work out the row's number.
        holder.bind(list[position], list)
    }

    class PendingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each holder builds its own formatter from the date_pattern string resource and the
         * device's default locale.
         */
        private val formatter =
            SimpleDateFormat(itemView.context?.resources?.getString(R.string.date_pattern), Locale.getDefault())

        fun bind(item: Incident, list: List<Incident>) {
            with(itemView.findViewById<TextView>(R.id.tvPendingIncidentNumber)) {
                // The number is the item's first index plus one, so the third incident shows 3.
                // indexOf compares with equals, so equal incidents all show the number of the
                // first match.
                text = itemView.context.getString(
                    R.string.label_placeholder_pending_incident,
                    (list.indexOf(item) + 1).toString()
                )
            }
            with(itemView.findViewById<TextView>(R.id.tvDate)) {
                // Incidents without a date show the current time
                text = formatter.format(item.dateTime ?: Calendar.getInstance().time)
            }
        }
    }

}
