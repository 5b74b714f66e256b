/*
 * Wraps takePhoto in a runtime check of camera and external storage permissions. It calls
 * takePhoto directly when both are held; otherwise it requests them, and on the answer it either
 * takes the photo or shows one of the fragment's refusal toasts.
 */
@file:JvmName("BasePhotoFragmentPermissionsDispatcher")

package ro.altalia.datix.ui.photos

import android.Manifest
import permissions.dispatcher.PermissionUtils

// Generated code api
private const val REQUEST_TAKEPHOTO = 0

private val PERMISSION_TAKEPHOTO = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun BasePhotoFragment.takePhotoWithPermissionCheck() {
    // requireActivity throws if the fragment is not attached.
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_TAKEPHOTO)) {
        this.takePhoto()
    } else {
        this.requestPermissions(PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO)
    }
}

fun BasePhotoFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_TAKEPHOTO -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                this.takePhoto()
            } else {
                // After a refusal, a false rationale flag is read as "never ask again" and a true
                // one as a plain denial.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_TAKEPHOTO)) {
                    this.onNeverAskAgain()
                } else {
                    this.onPermissionsDenied()
                }
            }
        }
    }
}
