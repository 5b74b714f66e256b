/*
 * Shows one audit log row per incident in a RecyclerView. Assigning the list replaces every row at
 * once. Each holder shows the server id, the formatted date and a status label, and colours the
 * status by outcome.
 */
package ro.altalia.datix.ui.audit

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.row_log.view.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.tools.inflate

class LogsAdapter : RecyclerView.Adapter<LogsAdapter.AuditViewHolder>() {
    /**
     * The setter redraws every row without comparing items, so assigning even an equal list
     * rebinds all rows.
     */
    var list: List<Incident> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AuditViewHolder(parent.inflate(R.layout.row_log))

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: AuditViewHolder, position: Int) = holder.bind(list[position])

    inner class AuditViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The date pattern is read from string resources once per holder and reused on every bind.
        private val formatter = SimpleDateFormat(itemView.context?.resources?.getString(R.string.date_pattern), Locale.getDefault())

        // Sets a default colour for all three texts; bind then replaces the status colour for each
        // mapped status.
        init {
            itemView.tvId.setTextColor(ContextCompat.getColor(itemView.context, R.color.textColor))
            itemView.tvDate.setTextColor(ContextCompat.getColor(itemView.context, R.color.textColor))
            itemView.tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.textColor))
        }

        fun bind(item: Incident) {
            // A null serverId is shown as 0.
            itemView.tvId.text = item.serverId?.toString() ?: 0.toString()
            // A missing date falls back to the time of binding, so the shown value changes
            // whenever the row is rebound.
            itemView.tvDate.text = formatter.format(item.dateTime ?: Calendar.getInstance().time)
            // SENT, COMPLETE and FAIL map to the success, pending and fail labels, each with its
            // own colour. Any other status throws during binding.
            itemView.tvStatus.text = when (item.status) {
                Incident.Status.SENT -> {
                    itemView.tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorFernGreen))
                    itemView.context.getString(R.string.label_success)
                }
                Incident.Status.COMPLETE -> {
                    itemView.tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPurple))
                    itemView.context.getString(R.string.label_pending)
                }
                Incident.Status.FAIL -> {
                    itemView.tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
                    itemView.context.getString(R.string.label_fail)
                }
                else -> throw Exception("Status is not mapped")
            }
        }
    }
}
