/*
 * Pairs an audio body with a content type that defaults to 16-bit FLAC at 8000 Hz.
 */
package ro.altalia.datix.data.models.remote

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Voice(
    @SerializedName("content-type")
    @Expose
    var contentType: String = "audio/flac;bit=16;rate=8000",

    @SerializedName("body")
    @Expose
    var body: String? = null
)
