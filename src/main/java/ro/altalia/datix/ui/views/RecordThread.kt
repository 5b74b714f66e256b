package ro.altalia.datix.ui.views

import android.widget.TextView
import ro.altalia.datix.R

/**
 * Handler which is used to execute the recording action.
 */
internal class RecordThread(private val recorder: VoiceRecorder) : Runnable {

    var currentTimeMillis = 0

    override fun run() {
        recorder.recording = true
        VoiceRecorder.wasRecording = true
        // Starts at -1000 so the first tick adds 1000 and shows 0.
        currentTimeMillis = -1000

        // The ticker runs on the main thread while startRecord runs on this thread.
        recorder.hookToMainThreadRecord.post(object : Runnable {
            override fun run() {
                // With recordLimit 60, the tick that finds 60000 stops recording, about 61 seconds
                // after start.
                if (currentTimeMillis >= recorder.recordLimit * 1000) {
                    // Update UI to reflect recording has finished
                    recorder.layoutRecorded()

                    // Signal recording is finished
                    recorder.stopRecord()
                } else {
                    // Call back this Runnable until the recording limit is reached
                    recorder.hookToMainThreadRecord.postDelayed(this, 1000L)
                    currentTimeMillis += 1000

                    // Update time recorded, in milliseconds
                    recorder.mediaContent.timeRecorded = currentTimeMillis

                    // Ask UI to update the time progress
                    recorder.findViewById<TextView>(R.id.tvTimeProgress).text = convertToMmSsFormat(currentTimeMillis / 1000)
                }
            }
        })

        recorder.startRecord()

        // Posted after startRecord returns, so the callback gets the finished content.
        recorder.hookToMainThreadRecord.post(Runnable {
            recorder.onContentRecordFinished?.invoke(recorder.mediaContent)
        })
    }

}
