/*
 * Gives every review row holder one bind entry point, so the adapter can bind rows without knowing
 * their class.
 */
package ro.altalia.datix.ui.review.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ro.altalia.datix.data.models.contracts.review.IReviewItem

abstract class BindViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: IReviewItem<*>, items: ArrayList<IReviewItem<*>>)
}
