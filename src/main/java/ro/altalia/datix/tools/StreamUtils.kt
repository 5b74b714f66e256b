package ro.altalia.datix.tools

import java.io.DataOutputStream

/**
 * Writes the parts of a WAV header: text as ASCII, numbers little-endian.
 */
object StreamUtils {
    fun writeString(output: DataOutputStream, value: String) = output.writeBytes(value)

    fun writeInt(output: DataOutputStream, value: Int) = output.writeInt(Integer.reverseBytes(value))

    fun writeShort(output: DataOutputStream, value: Short) =
        output.writeShort(java.lang.Short.reverseBytes(value).toInt())
}
