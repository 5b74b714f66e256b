/* Stand-in for AndroidAudioConverter's convert callback; see ../AndroidAudioConverter.kt. */
package cafe.adriel.androidaudioconverter.callback

import java.io.File

interface IConvertCallback {
    fun onSuccess(convertedFile: File?)
    fun onFailure(error: Exception?)
}
