/*
 * Wraps a description string in a JSON object keyed text, null by default.
 */
package ro.altalia.datix.data.models.remote

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class TextDescription(
    @SerializedName("text")
    @Expose
    var text: String? = null
)
