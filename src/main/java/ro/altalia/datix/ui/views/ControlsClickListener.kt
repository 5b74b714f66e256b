/*
 * Starts a new recording when the record control is clicked, first stopping any loaded audio; when
 * the existing content is a finished recording, the restart happens only after the user confirms
 * in a dialog.
 */
package ro.altalia.datix.ui.views

import android.view.View
import ro.altalia.datix.R
import ro.altalia.datix.tools.showDialog

/**
 * Handles clicks on the record control.
 */
internal class ControlsClickListener(private val recorder: VoiceRecorder) : View.OnClickListener {

    override fun onClick(v: View?) {

        if (recorder.existAudioContent()) {
            if (recorder.mediaContent.isRecorded) {
                // Cancel leaves the existing recording untouched; confirm runs the same stop,
                // layout and restart steps as the branch below.
                recorder.context.showDialog(recorder.context.getString(R.string.label_record_again_question), recorder.context.getString(R.string.label_record_voice), recorder.context.getString(R.string.label_cancel), recorder.context.getString(R.string.label_confirm),
                        {} /* Cancel handler - do nothing*/,
                        {
                            recorder.stopAudio()
                            recorder.layoutRecording()
                            recorder.startRecordThread()
                        } /* Confirm handler */)
            } else {
                recorder.stopAudio()
                recorder.layoutRecording()
                recorder.startRecordThread()
            }

        } else {
            recorder.startRecordThread()
            recorder.layoutRecording()
        }

    }


}
