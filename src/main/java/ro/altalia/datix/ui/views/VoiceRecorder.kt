/*
 * Records microphone audio on a worker thread, turns it into WAV bytes and plays them back,
 * switching buttons between idle, recording and playing layouts. startRecordThread raises the
 * volatile recording flag and starts the worker, which runs startRecord until the flag is cleared
 * or the limit is reached. stop waits for that thread, so the bytes are in mediaContent before the
 * layout is redrawn.
 */
package ro.altalia.datix.ui.views

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.MediaContent

/**
 * Records up to [recordLimit] seconds of 8000 Hz mono 16-bit audio from the microphone, shows the
 * time, and plays the recording back. The recording is held in [mediaContent] as WAV bytes.
 */
class VoiceRecorder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        var wasRecording = false
    }

    /**
     * The setter redraws the idle layout except while recording, so replacing the content
     * mid-recording keeps the recording buttons.
     */
    var mediaContent = MediaContent(byteArrayOf(), 0)
        set(value) {
            field = value
            if (!recording) layoutRecorded()
        }

    val recordLimit = 60
    /**
     * Written on the UI thread and read by the record loop on another thread, so it is volatile to
     * let the loop see a stop.
     */
    @Volatile
    var recording = false
    var onContentRecordFinished: ((MediaContent) -> Unit)? = { layoutRecorded() }
    val hookToMainThreadRecord = Handler()
    var mainThreadHookPlay = Handler()
    lateinit var audioTrack: AudioTrack
    private var recordThread: Thread? = null

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.layout_voice_recorder, this)
        findViewById<ImageButton>(R.id.ibRecord).setOnClickListener(ControlsClickListener(this))
        findViewById<ImageButton>(R.id.ibStopRecord).setOnClickListener { stop() }
        findViewById<ImageButton>(R.id.ibPlay).setOnClickListener {
            if (existAudioContent()) {
                layoutPlaying()
                // Made on the UI thread by the click, so runnables posted from the playback thread
                // run there.
                mainThreadHookPlay = Handler()
                Thread(PlayAudioRunnable(this)).start()
            }
        }
        findViewById<ImageButton>(R.id.ibStopPlay).setOnClickListener {
            stopAudio()
            layoutRecorded()
        }
        layoutRecorded()
    }

    fun existAudioContent() = mediaContent.audio.isNotEmpty()

    fun startRecordThread() {
        // The flag is raised before the content is reset, so the setter sees a recording in
        // progress and skips the idle layout.
        recording = true
        mediaContent = MediaContent(byteArrayOf(), 0)
        recordThread = Thread(RecordThread(this)).apply { start() }
    }

    /**
     * Runs on the record thread: reads the microphone into the raw temp file until stopped or the
     * limit is reached, then keeps the recording as WAV bytes.
     */
    fun startRecord() {
        val sampleRate = 8000
        // The smallest buffer the platform accepts for this format; it also sets how much each
        // read asks for.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        val buffer = ByteArray(bufferSize)
        // Limit in bytes, two per 16-bit mono sample: 60 × 8000 × 2 = 960000.
        val limit = recordLimit * sampleRate * 2
        var recorded = 0
        val raw = File(getFilename())
        val wav = File(getFilenameWav())
        FileOutputStream(raw).use { output ->
            audioRecord.startRecording()
            while (recording && recorded < limit) {
                // Asks for no more than what is left, so the file stops exactly at the limit: with
                // 959000 bytes recorded, at most 1000 more are read. Reads of zero or an error
                // code add nothing.
                val read = audioRecord.read(buffer, 0, minOf(buffer.size, limit - recorded))
                if (read > 0) {
                    output.write(buffer, 0, read)
                    recorded += read
                }
            }
            audioRecord.stop()
            audioRecord.release()
        }
        rawToWave(raw, wav)
        // Sets the bytes on the existing object instead of assigning mediaContent, so the setter's
        // layout redraw does not run from this thread.
        mediaContent.audio = convertFileInByteArray(wav)
        deleteTempFile()
        deleteAudioWavFile()
    }

    /** Ends the recording; the record thread then writes the WAV. */
    fun stopRecord() {
        hookToMainThreadRecord.removeCallbacksAndMessages(null)
        recording = false
    }

    /** Stops recording and playback; a recording in progress is finished before this returns. */
    fun stop() {
        if (recording) {
            stopRecord()
            // The record thread may only now be starting, and it sets the flag again as it starts
            while (recordThread?.isAlive == true) {
                recording = false
                // Blocks the caller in 10 ms waits until the thread, and with it the WAV
                // conversion, has ended.
                recordThread?.join(10)
            }
            layoutRecorded()
        }
        stopAudio()
    }

    fun stopAudio() {
        // Clears every pending post of the current play, so no tick updates the view after the
        // stop.
        mainThreadHookPlay.removeCallbacksAndMessages(null)
        if (!::audioTrack.isInitialized || audioTrack.state == AudioTrack.STATE_UNINITIALIZED) return
        audioTrack.pause()
        audioTrack.flush()
        audioTrack.stop()
        audioTrack.release()
    }

    fun layoutRecording() {
        findViewById<ImageButton>(R.id.ibRecord).visibility = View.GONE
        findViewById<ImageButton>(R.id.ibStopRecord).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
        findViewById<ImageButton>(R.id.ibStopPlay).visibility = View.GONE
        findViewById<TextView>(R.id.tvPlaying).visibility = View.GONE
        findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(0)
    }

    fun layoutRecorded() {
        findViewById<ImageButton>(R.id.ibRecord).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.ibStopRecord).visibility = View.GONE
        findViewById<ImageButton>(R.id.ibPlay).visibility = if (existAudioContent()) View.VISIBLE else View.GONE
        findViewById<ImageButton>(R.id.ibStopPlay).visibility = View.GONE
        findViewById<TextView>(R.id.tvPlaying).visibility = View.GONE
        findViewById<TextView>(R.id.tvWarningTimeLimit).visibility = View.VISIBLE
        // timeRecorded is in milliseconds, so 12000 shows 00:12.
        findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(mediaContent.timeRecorded / 1000)
    }

    private fun layoutPlaying() {
        findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
        findViewById<ImageButton>(R.id.ibStopPlay).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvPlaying).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvWarningTimeLimit).visibility = View.GONE
        findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(0)
    }
}

/**
 * Treats the input as seconds, makes a date that far past the epoch and formats it in GMT so no
 * zone offset shifts it: 75 gives 01:15. Minutes wrap each hour, so 3600 gives 00:00.
 */
fun convertToMmSsFormat(inputTime: Int): String {
    val date = Date(inputTime * 1000L)
    val simpleDateFormat = SimpleDateFormat("mm:ss", Locale.ENGLISH)
    simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
    return simpleDateFormat.format(date)
}
