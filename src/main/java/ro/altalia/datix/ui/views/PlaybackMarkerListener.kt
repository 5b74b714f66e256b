/*
 * Reacts when an AudioTrack reaches its notification marker by releasing the track and, through
 * the recorder's play handler, switching the view from playing back to idle: the playing label and
 * stop button hide, the time-limit warning and play button show, and the progress text resets to
 * zero.
 */
package ro.altalia.datix.ui.views

import android.media.AudioTrack
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import ro.altalia.datix.R

internal class PlaybackMarkerListener(private val owner: PlayAudioRunnable) :
        AudioTrack.OnPlaybackPositionUpdateListener {

    override fun onMarkerReached(track: AudioTrack) {
        // Played to the end: the track is done with, the next play makes another
        track.release()
        owner.recorder.mainThreadHookPlay.post {
            owner.recorder.findViewById<TextView>(R.id.tvPlaying).visibility = View.GONE
            owner.recorder.findViewById<TextView>(R.id.tvWarningTimeLimit).visibility = View.VISIBLE
            owner.recorder.findViewById<ImageButton>(R.id.ibStopPlay).visibility = View.GONE
            owner.recorder.findViewById<ImageButton>(R.id.ibPlay).visibility = View.VISIBLE
            owner.recorder.findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(0)
        }
    }

    override fun onPeriodicNotification(track: AudioTrack) {
        // nothing to do
    }
}
