/*
 * Routes the fragment to the audio recorder only once both audio-recording and external-storage
 * permissions are held. If either is missing, the fragment is asked to request them under request
 * code 1. The result handler then either navigates or reports the denial. It reports
 * never-ask-again when the system no longer offers a rationale, and otherwise reports a plain
 * denial.
 */
package ro.altalia.datix.ui.describe

import android.Manifest
import permissions.dispatcher.PermissionUtils

private const val REQUEST_NAVIGATETOAUDIORECORDER = 1

private val PERMISSION_NAVIGATETOAUDIORECORDER = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)


/**
 * Checks both permissions together, so one missing grant sends the whole set through the request
 * flow.
 */
fun DescribeFragment.navigateToAudioRecorderWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_NAVIGATETOAUDIORECORDER)) {
        navigateToAudioRecorder()
    } else {
        requestPermissions(PERMISSION_NAVIGATETOAUDIORECORDER, REQUEST_NAVIGATETOAUDIORECORDER)
    }
}

/**
 * Only request code 1 is handled; any other code is ignored without effect.
 */
fun DescribeFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_NAVIGATETOAUDIORECORDER -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                navigateToAudioRecorder()
            } else {
                // If the user denied with never-ask-again, no rationale is offered, so this branch
                // separates that case from an ordinary refusal.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_NAVIGATETOAUDIORECORDER)) {
                    onNeverAskAgain()
                } else {
                    onPermissionsDenied()
                }
            }
        }
    }
}
