/*
 * Wraps audio content in a Voice object nested under the voice key.
 */
package ro.altalia.datix.data.models.remote

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class VoiceDescription(audioContent: String) {

    // @formatter:off
    @SerializedName("voice") @Expose
    var voice: Voice = Voice()
        // @formatter:on

    init {
        // Matches Voice's default, so construction does not depend on that default.
        voice.contentType = "audio/flac;bit=16;rate=8000"
        voice.body = audioContent
    }

}
