/*
 * Shows a mixed list of review items in a RecyclerView, with one row layout per item kind.
 * getItemViewType maps each item's class to an ordinal of Type, onCreateViewHolder turns that
 * ordinal back into the matching layout and holder, and onBindViewHolder passes the item to that
 * holder's bind.
 */
package ro.altalia.datix.ui.review.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.review.AudioReviewItem
import ro.altalia.datix.data.models.contracts.review.IReviewItem
import ro.altalia.datix.data.models.contracts.review.ImagesReviewItem
import ro.altalia.datix.data.models.contracts.review.TextReviewItem
import ro.altalia.datix.tools.inflate

class ReviewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  enum class Type {
    TEXT, AUDIO, IMAGE
  }

  /**
   * Assigning a new list redraws all rows, but changing the current list in place causes no redraw
   * by itself.
   */
  var list: ArrayList<IReviewItem<*>> = arrayListOf()
    set(value) {
      field = value
      notifyDataSetChanged()
    }


  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val holder: RecyclerView.ViewHolder

    if (viewType == Type.TEXT.ordinal) {
      val v = parent.inflate(R.layout.row_review_text)
      holder = TextValueHolder(v)
    } else if (viewType == Type.AUDIO.ordinal) {
      val v = parent.inflate(R.layout.row_review_audio)
      holder = AudioValueHolder(v)
    } else if (viewType == Type.IMAGE.ordinal) {
      val v = parent.inflate(R.layout.row_review_image)
      holder = ImageValueHolder(v)
    } else {
      throw Exception("no other view type implemented")
    }

    return holder
  }

  /**
   * An AudioReviewItem gives 1, which onCreateViewHolder maps to row_review_audio; any other item
   * class throws.
   */
  override fun getItemViewType(position: Int): Int {
    val item = list[position]
    return if (item is TextReviewItem) {
      Type.TEXT.ordinal
    } else if (item is AudioReviewItem) {
      Type.AUDIO.ordinal
    } else if (item is ImagesReviewItem) {
      Type.IMAGE.ordinal
    } else {
      throw Exception("no other view type implemented")
    }
  }

  override fun getItemCount(): Int {
    return list.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Each holder made by onCreateViewHolder extends BindViewHolder, so this cast holds.
    holder as BindViewHolder
    val itemAtPosition = list[position]
    holder.bind(itemAtPosition, list)
  }
}
