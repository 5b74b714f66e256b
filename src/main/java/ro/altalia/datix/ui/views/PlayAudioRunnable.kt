package ro.altalia.datix.ui.views

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException

/**
 * Runnable which is used to execute the action of playing an audio file.
 */
internal class PlayAudioRunnable(val recorder: VoiceRecorder) : Runnable {

    var timePlayed = 0

    override fun run() {
        // Reset to one second below zero before the start runnable is posted, so it sees this
        // run's value.
        timePlayed = -1000
        recorder.mainThreadHookPlay.post(PlaybackStartedRunnable(this))

        val sampleRate = 8000
        val channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        // Number of 16-bit samples in the recorded content
        val playTrackerBuffSize = recorder.mediaContent.audio.size / 2

        try {
            val byteInputStream = ByteArrayInputStream(recorder.mediaContent.audio)
            val bufferedInputStream = BufferedInputStream(byteInputStream)
            val dataInputStream = DataInputStream(bufferedInputStream)

            // Buffer size is half the content length, kept to whole 2-byte frames. For example,
            // 16000 bytes of content gives 8000, and 16046 gives 8022.
            val bufferSize = playTrackerBuffSize / 2 * 2
            recorder.audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    audioFormat, bufferSize, AudioTrack.MODE_STREAM)
            // The listener is attached before play() so the end marker is delivered to it.
            recorder.audioTrack.setPlaybackPositionUpdateListener(PlaybackMarkerListener(this))
            recorder.audioTrack.play()
            var numBytes: Int
            val buffer = ByteArray(bufferSize)
            do {
                // read returns -1 at end of stream, which ends the loop.
                numBytes = dataInputStream.read(buffer, 0, buffer.size)
                recorder.audioTrack.write(buffer, 0, numBytes)
            } while (numBytes > -1)
            // For mono 16-bit audio one frame is one sample, so the marker falls on the last
            // sample. For example, 16000 bytes gives 8000 frames, which is one second at 8000 Hz.
            recorder.audioTrack.notificationMarkerPosition = playTrackerBuffSize
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }
}
