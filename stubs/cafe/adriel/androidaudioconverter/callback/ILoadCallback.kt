/* Stand-in for AndroidAudioConverter's load callback; see ../AndroidAudioConverter.kt. */
package cafe.adriel.androidaudioconverter.callback

interface ILoadCallback {
    fun onSuccess()
    fun onFailure(error: Exception?)
}
