/*
 * Supplies the file helpers behind the recorder: two fixed paths in an AudioRecorder folder on
 * external storage, conversion of raw 16-bit mono PCM into a WAV file, reading a file back into
 * bytes, and deleting both files. startRecord uses them in order: write the raw file, rawToWave
 * into the WAV path, read it with convertFileInByteArray, then delete both.
 */
package ro.altalia.datix.ui.views

import android.os.Environment
import ro.altalia.datix.tools.StreamUtils
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val AUDIO_RECORDER_FOLDER = "AudioRecorder"
private const val AUDIO_RECORDER_FILE_EXT_WAV = ".wav"


/**
 * Path of the raw recording; the folder is made if missing, so writing to the path can follow
 * directly.
 */
fun getFilename(): String {
    val filepath = Environment.getExternalStorageDirectory()
    val file = File(filepath.path, AUDIO_RECORDER_FOLDER)
    if (!file.exists()) {
        file.mkdirs()
    }

    return file.absolutePath + "/" + "tempFile.wav"
}

fun getFilenameWav(): String {
    val filepath = Environment.getExternalStorageDirectory()
    val file = File(filepath.path, AUDIO_RECORDER_FOLDER)
    if (!file.exists()) {
        file.mkdirs()
    }

    return file.absolutePath + "/" + "audioWavFile.wav"
}

@Throws(IOException::class)
fun rawToWave(rawFile: File, waveFile: File) {
    // The whole raw file is read into memory, sized by its length.
    val rawData = ByteArray(rawFile.length().toInt())
    var input: DataInputStream? = null

    try {
        input = DataInputStream(FileInputStream(rawFile))
        input.read(rawData)
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        if (input != null) {
            input.close()
        }
    }
    // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
    // 16000 raw bytes give 16036 in a 16044-byte file.
    val fileSize = rawData.size + 36

    var output: DataOutputStream? = null
    try {
        output = DataOutputStream(FileOutputStream(waveFile))
        // WAVE header
        StreamUtils.writeString(output, "RIFF") // ChunkID
        StreamUtils.writeInt(output, fileSize) // ChunkSize
        StreamUtils.writeString(output, "WAVE") // Format
        StreamUtils.writeString(output, "fmt ") // Subchunk1ID
        StreamUtils.writeInt(output, 16) // Subchunk1Size
        StreamUtils.writeShort(output, 1.toShort()) // AudioFormat (1 = PCM)
        StreamUtils.writeShort(output, 1.toShort()) // NumChannels (1 = Mono)
        StreamUtils.writeInt(output, 8000) // SampleRate
        StreamUtils.writeInt(output, 16000) // ByteRate = SampleRate * BlockAlign
        StreamUtils.writeShort(output, 2.toShort()) // BlockAlign
        StreamUtils.writeShort(output, 16.toShort()) // BitsPerSample
        StreamUtils.writeString(output, "data") // Subchunk2ID
        StreamUtils.writeInt(output, rawData.size) // Subchunk2Size

        // Audio data: samples read as little endian and written little endian, as WAV stores them
        val shorts = ShortArray(rawData.size / 2)
        ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts)
        val bytes = ByteBuffer.allocate(shorts.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in shorts) {
            bytes.putShort(s)
        }
        // Header and samples go to the same stream, so the data follows the 44-byte header
        // directly.
        output.write(bytes.array())
    } finally {
        if (output != null) {
            output.close()
        }
    }
}


/**
 * Copies the whole file into memory; use closes the stream even when reading throws.
 */
fun convertFileInByteArray(file: File): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()

    BufferedInputStream(FileInputStream(file)).use { inputStream ->
        inputStream.copyTo(byteArrayOutputStream)
    }

    byteArrayOutputStream.flush()

    return byteArrayOutputStream.toByteArray()
}

/**
 * Deletes the raw file at the fixed path; when it is already gone the call changes nothing.
 */
fun deleteTempFile() {
    File(getFilename()).delete()
}

fun deleteAudioWavFile() {
    File(getFilenameWav()).delete()
}
