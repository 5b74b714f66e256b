/*
 * Fills one audio row of the review list: the item's label goes into the label text view, and its
 * value becomes the media content of the row's VoicePlayer.
 */
package ro.altalia.datix.ui.review.adapter

import android.view.View
import android.widget.TextView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.review.AudioReviewItem
import ro.altalia.datix.data.models.contracts.review.IReviewItem
import ro.altalia.datix.ui.views.VoicePlayer

class AudioValueHolder(itemView: View) : BindViewHolder(itemView) {
  override fun bind(item: IReviewItem<*>, items: ArrayList<IReviewItem<*>>) {
    // Any other item kind leaves the row as it was.
    if (item !is AudioReviewItem) return

    val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
    tvLabel.text = item.label

    val vpDescribe = itemView.findViewById<VoicePlayer>(R.id.vpDescribe)
    vpDescribe.mediaContent = item.value
  }
}
