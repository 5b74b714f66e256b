/*
 * Plays audio bytes from mediaContent as 16-bit mono PCM at 8000 Hz and shows elapsed and total
 * time. A play click starts a worker thread that streams the bytes into a new AudioTrack, while a
 * Handler on the UI thread ticks the progress label each second. The track's end marker releases
 * it and restores the play button. A stop click tears the track down through stopAudio and
 * tryStopAudioTrack and returns to the idle layout.
 */
package ro.altalia.datix.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.AudioTrack.OnPlaybackPositionUpdateListener
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import ro.altalia.datix.R
import ro.altalia.datix.data.models.contracts.MediaContent
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException

class VoicePlayer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    var mediaContent: MediaContent = MediaContent(byteArrayOf(), 0)
        set(mediaContent) {
            field = mediaContent
            // Reads the property back after storing it, so the check sees the new value; the idle
            // layout is redrawn only when isRecorded holds.
            if (this.mediaContent.isRecorded) {
                layoutRecorded()
            }
        }

    /**
     * Built with no looper argument, it binds to the looper of the thread creating the view, so
     * runnables posted from the worker run on the UI thread.
     */
    private var mainThreadHookPlay = Handler()
    /**
     * Assigned on the playback thread, so stopAudio must check isInitialized first, since a stop
     * can come before any play.
     */
    private lateinit var audioTrack: AudioTrack

    init {
        View.inflate(context, R.layout.layout_voice_player, this)
        layoutRecorded()
        setControls()
    }

    private fun setControls() {
        findViewById<ImageButton>(R.id.ibPlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (existAudioContent()) {
                    layoutPlaying()
                    playAudio()
                }
            }
        })
        findViewById<ImageButton>(R.id.ibStopPlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                stopAudio()
                layoutRecorded()
                mainThreadHookPlay.removeMessages(0)
            }
        })
    }

    private fun existAudioContent(): Boolean {
        return !(mediaContent.audio.size == 0)
    }

    @SuppressLint("SetTextI18n")
    private fun layoutPlaying() {
        findViewById<ImageButton>(R.id.ibStopPlay).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.ibPlay).visibility = View.GONE
        findViewById<TextView>(R.id.tvTimeProgress).text = "00:00"
        findViewById<TextView>(R.id.tvMaxTime).text = convertToMmSsFormat(mediaContent.timeRecorded / 1000)
    }

    @SuppressLint("SetTextI18n")
    private fun layoutRecorded() {
        findViewById<ImageButton>(R.id.ibStopPlay).visibility = View.GONE
        findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvTimeProgress).text = "00:00"
        // timeRecorded is in milliseconds here; convertToMmSsFormat expects seconds.
        findViewById<TextView>(R.id.tvMaxTime).text = convertToMmSsFormat(mediaContent.timeRecorded / 1000)
    }

    private fun playAudio() {
        // A fresh handler per play, made on the UI thread by the click, so the ticker and the
        // end-of-track posts land on the UI thread.
        mainThreadHookPlay = Handler()
        Thread(object : Runnable {
            var timePlayed = 0
            override fun run() {
                // Starts one second below zero because each tick adds 1000 before showing. With
                // timeRecorded 3000 the ticks show 00:00 to 00:03, then 3000 is not below 3000 and
                // the ticker stops.
                timePlayed = -1000
                mainThreadHookPlay.post(object : Runnable {
                    @SuppressLint("SetTextI18n")
                    override fun run() {

                        if (timePlayed < mediaContent.timeRecorded) {
                            // The runnable reposts itself before updating, so it keeps ticking
                            // once a second until the played time reaches the recorded length or
                            // the queue is cleared.
                            mainThreadHookPlay.postDelayed(this, 1000)
                            timePlayed += 1000
                            findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(timePlayed / 1000)
                            findViewById<TextView>(R.id.tvMaxTime).text =
                                    convertToMmSsFormat(mediaContent.timeRecorded / 1000)
                        }
                    }
                })

                // Two bytes per 16-bit mono frame, so this is the frame count: 16000 bytes give
                // 8000 frames, one second at 8000 Hz.
                val musicLength = mediaContent.audio.size / 2
                // The buffer, in bytes, is about half the data, kept to whole 2-byte frames
                val bufferSize = musicLength / 2 * 2
                try {
                    val byteInput = ByteArrayInputStream(mediaContent.audio)
                    val bufferedInput = BufferedInputStream(byteInput)
                    val dataInput = DataInputStream(bufferedInput)

                    // Streaming mode, created anew for each play, in the format the frame
                    // arithmetic above assumes.
                    audioTrack = AudioTrack(
                        AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM
                    )

                    // The listener carries the end-of-playback work, since the write loop ends
                    // when the data is handed to the track, not when it has been heard.
                    audioTrack.setPlaybackPositionUpdateListener(object : OnPlaybackPositionUpdateListener {
                        @SuppressLint("SetTextI18n")
                        override fun onMarkerReached(track: AudioTrack) {
                            // Played to the end: the track is done with, the next play makes another
                            track.release()
                            mainThreadHookPlay.post(object : Runnable {
                                override fun run() {
                                    findViewById<ImageButton>(R.id.ibStopPlay).visibility = View.GONE
                                    findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(0)
                                }
                            })
                        }

                        override fun onPeriodicNotification(track: AudioTrack) {
                            // nothing
                        }
                    })
                    audioTrack.play()
                    val byteData = ByteArray(bufferSize)

                    var nbRead: Int
                    do {
                        // Reads up to bufferSize bytes at a time: 16000 bytes of audio with an
                        // 8000-byte buffer take two full reads before the stream reports end with
                        // -1.
                        nbRead = dataInput.read(byteData, 0, bufferSize)
                        audioTrack.write(byteData, 0, nbRead)
                    } while (nbRead > -1)
                    // The marker counts frames, so musicLength places it at the last frame and
                    // onMarkerReached fires once playback passes it.
                    audioTrack.notificationMarkerPosition = musicLength

                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }).start()
    }

    private fun stopAudio() {
        mainThreadHookPlay.removeMessages(0)
        // Returns early when the playback thread has not made the track yet, or it never initialized.
        if (!::audioTrack.isInitialized || audioTrack.state == AudioTrack.STATE_UNINITIALIZED) return
        tryStopAudioTrack()


        if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
            Thread(object : Runnable {
                override fun run() {
                    tryStopAudioTrack()

                    if (audioTrack.playState != AudioTrack.PLAYSTATE_STOPPED) {
                        try {
                            tryStopAudioTrack()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }

                    }
                }
            }).start()
        }
    }

    private fun tryStopAudioTrack() {
        // pause is called only from Lollipop on; a paused track lets flush drop the data still
        // queued before stop and release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.pause()
        }
        audioTrack.flush()
        audioTrack.stop()
        audioTrack.release()
    }

}
