package ro.altalia.datix.data.models.contracts

import android.graphics.Bitmap

/**
 * A photo with the description typed under it.
 */
class PhotoContent(val bitmap: Bitmap, var description: String)
