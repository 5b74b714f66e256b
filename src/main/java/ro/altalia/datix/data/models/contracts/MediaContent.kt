package ro.altalia.datix.data.models.contracts

/**
 * Recorded audio: the WAV bytes and how long the recording is, in milliseconds.
 */
class MediaContent(var audio: ByteArray, var timeRecorded: Int) {
    val isRecorded get() = audio.isNotEmpty()
}
