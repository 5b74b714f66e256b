/*
 * Lists photos, each with an editable description and a delete button, and writes description
 * edits straight back into the bound PhotoContent. Assigning a new list redraws every row. Clicks
 * are reported through two optional callbacks, which do nothing while null.
 */
package ro.altalia.datix.ui.photos

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.row_photo.view.*
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.PhotoContent
import ro.altalia.datix.tools.inflate

class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>() {
    /**
     * Only assigning a new list triggers a refresh; changing the current list in place does not
     * notify the adapter.
     */
    var list: List<PhotoContent> = mutableListOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        return PhotoViewHolder(parent.inflate(R.layout.row_photo))
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photo = list[position]
        holder.bind(photo)
        // Listeners are set again on every bind so that they capture the photo now shown. The
        // delete callback receives the item but does not remove it from the list.
        holder.itemView.btDelete.setOnClickListener { onDeleteItemClicked?.invoke(photo) }
        // A tap on the image and a tap on the row report the same click, with no item attached.
        holder.itemView.ivImage.setOnClickListener { onPhotoClicked?.invoke() }
        holder.itemView.setOnClickListener { onPhotoClicked?.invoke() }
    }

    class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Watcher of the currently bound photo, dropped when the holder is rebound
        private var descriptionWatcher: TextWatcher? = null

        fun bind(photo: PhotoContent) {
            itemView.ivImage.setImageBitmap(photo.bitmap)
            // A recycled holder still carries the previous photo's watcher. Removing it before
            // setText keeps the new text from being written into the old photo.
            descriptionWatcher?.let { itemView.etDescribe.removeTextChangedListener(it) }
            // The text is set before the new watcher is attached, so loading a description does
            // not write it back.
            itemView.etDescribe.setText(photo.description)
            val watcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Each edit is stored on the shared model object, so it survives the row being
                    // recycled.
                    photo.description = s.toString()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            }
            descriptionWatcher = watcher
            itemView.etDescribe.addTextChangedListener(watcher)
        }
    }

    /**
     * Receives the photo whose delete button was tapped; it is null by default.
     */
    var onDeleteItemClicked: ((PhotoContent) -> Unit)? = null
    var onPhotoClicked: (() -> Unit)? = null
}
