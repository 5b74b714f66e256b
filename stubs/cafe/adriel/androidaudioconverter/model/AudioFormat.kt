/* Stand-in for AndroidAudioConverter's output formats; see ../AndroidAudioConverter.kt. Only FLAC is encoded. */
package cafe.adriel.androidaudioconverter.model

enum class AudioFormat(val format: String) {
    FLAC("flac")
}
