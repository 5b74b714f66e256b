/*
 * Fills one text row of the review list by copying the item's label and value into the row's two
 * text views, and ignores every other item kind.
 */
package ro.altalia.datix.ui.review.adapter

import android.view.View
import android.widget.TextView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.review.IReviewItem
import ro.altalia.datix.data.models.contracts.review.TextReviewItem

class TextValueHolder(itemView: View) : BindViewHolder(itemView) {
  override fun bind(item: IReviewItem<*>, items: ArrayList<IReviewItem<*>>) {
    if (item !is TextReviewItem) return

    val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
    tvLabel.text = item.label

    val tvValue = itemView.findViewById<TextView>(R.id.tvValue)
    tvValue.text = item.value
  }
}
