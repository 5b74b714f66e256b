package ro.altalia.datix.ui.views

import android.widget.TextView
import ro.altalia.datix.R

/**
 * Ticks the played time once a second on the main thread while the recording plays.
 */
internal class PlaybackStartedRunnable(private val owner: PlayAudioRunnable) : Runnable {

    override fun run() {
        if (owner.timePlayed < owner.recorder.mediaContent.timeRecorded) {
            owner.recorder.mainThreadHookPlay.postDelayed(this, 1000)
            owner.timePlayed += 1000
            owner.recorder.findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(owner.timePlayed / 1000)
        }
    }
}
