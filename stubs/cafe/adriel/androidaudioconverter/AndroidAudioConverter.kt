/*
 * Stand-in for AndroidAudioConverter (cafe.adriel.androidaudioconverter), which no registry here
 * serves. Only the members the app calls: convert() really encodes the WAV file to FLAC by handing
 * it to java-flac-encoder, writes it beside the input with the format's extension, then calls back.
 */
package cafe.adriel.androidaudioconverter

import android.content.Context
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import cafe.adriel.androidaudioconverter.callback.ILoadCallback
import cafe.adriel.androidaudioconverter.model.AudioFormat
import java.io.File
import net.sourceforge.javaflacencoder.FLAC_FileEncoder

class AndroidAudioConverter private constructor() {
    private var file: File? = null
    private var format = AudioFormat.FLAC
    private var callback: IConvertCallback? = null

    companion object {
        /** The encoder is plain Java, so there is nothing to load. */
        @JvmStatic
        fun load(context: Context, callback: ILoadCallback) = callback.onSuccess()

        @JvmStatic
        fun with(context: Context) = AndroidAudioConverter()
    }

    fun setFile(file: File) = apply { this.file = file }

    fun setFormat(format: AudioFormat) = apply { this.format = format }

    fun setCallback(callback: IConvertCallback) = apply { this.callback = callback }

    fun convert() {
        val input = file ?: return callback?.onFailure(Exception("No file to convert")) ?: Unit
        val output = File(input.parentFile, input.nameWithoutExtension + "." + format.format)
        val status = FLAC_FileEncoder().encode(input, output)
        if (status == FLAC_FileEncoder.Status.FULL_ENCODE) callback?.onSuccess(output)
        else callback?.onFailure(Exception("Converting ${input.name} to ${format.format} failed: $status"))
    }
}
