/*
 * Fills one image row of the review list with the item's label and bitmap, plus a description and
 * its heading, which are shown only when the description holds non-blank text.
 */
package ro.altalia.datix.ui.review.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.review.IReviewItem
import ro.altalia.datix.data.models.contracts.review.ImagesReviewItem

class ImageValueHolder(itemView: View) : BindViewHolder(itemView) {
  override fun bind(item: IReviewItem<*>, items: ArrayList<IReviewItem<*>>) {
    if (item !is ImagesReviewItem) return

    val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
    tvLabel.text = item.label

    val ivAttachedImage = itemView.findViewById<ImageView>(R.id.ivAttachedImage)
    ivAttachedImage.setImageBitmap(item.value.bitmap)

    val description = item.value.description
    // Whitespace counts as empty, so "  " hides both views just as "" does.
    if (description.trim().isEmpty()) {
      itemView.findViewById<TextView>(R.id.tvDescription).visibility = View.GONE
      itemView.findViewById<TextView>(R.id.tvDescriptionLabel).visibility = View.GONE
    } else {
      // Visibility is set both ways because a recycled row may still have these views hidden from
      // an earlier item.
      itemView.findViewById<TextView>(R.id.tvDescription).visibility = View.VISIBLE
      itemView.findViewById<TextView>(R.id.tvDescriptionLabel).visibility = View.VISIBLE
      itemView.findViewById<TextView>(R.id.tvDescription).text = item.value.description
    }
  }
}
