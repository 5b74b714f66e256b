/*
 * Launches the system camera to capture one photo into a temporary app file, then reads it back,
 * shrinks and recompresses it, and passes the result to the subclass through onPhotoAvailable.
 * takePhoto is reached only after the permission check in the dispatcher file. It creates the
 * file, records its content URI and absolute path, and starts the capture activity.
 * onActivityResult reads the image through that URI, deletes the file, scales it, JPEG-compresses
 * it at quality 20 and decodes it again. photoURI and photoPath are kept in the saved state so
 * they survive the fragment being recreated.
 */
package ro.altalia.datix.ui.photos

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import ro.altalia.datix.R
import ro.altalia.datix.tools.imageHeight
import ro.altalia.datix.tools.imageWidth
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Subclasses get the photo through onPhotoAvailable. The camera app writes the full-size image
 * into a temporary file whose URI is kept in photoURI between launch and result, and in the saved
 * state when the fragment is made again meanwhile.
 */
@RuntimePermissions
abstract class BasePhotoFragment : Fragment() {

    /**
     * Content URI that is handed to the camera app as its output target; it is set only in
     * takePhoto.
     */
    private var photoURI: Uri? = null
    /**
     * Filesystem path of the same file, used only to delete it after it has been read.
     */
    private var photoPath: String? = null

    abstract fun onPhotoAvailable(bitmap: Bitmap)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values stay null on a first creation, and onActivityResult then returns early.
        photoURI = savedInstanceState?.getParcelable(PHOTO_URI)
        photoPath = savedInstanceState?.getString(PHOTO_PATH)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving these lets a result that arrives after recreation still find the file the camera
        // wrote.
        outState.putParcelable(PHOTO_URI, photoURI)
        outState.putString(PHOTO_PATH, photoPath)
    }

    /**
     * The annotation names the permissions that the dispatcher checks before this runs.
     */
    @NeedsPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun takePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val activity = activity ?: return
        // When no app handles the capture intent, nothing happens and no file is created.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            // createImageFile returns null when the fragment is detached, and an IOException also
            // leaves photoFile null; in both cases the camera is not started.
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the private path into a content URI that the camera app can
                // write to; the authority must match a provider declared for the app.
                photoURI = FileProvider.getUriForFile(activity, "ro.altalia.datixsawtak.fileprovider", photoFile)
                photoPath = photoFile.absolutePath
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                // The result returns to onActivityResult with request code 100.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    /**
     * Forwards the platform callback to the two-argument extension that decides between taking the
     * photo and showing a refusal.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @OnPermissionDenied(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onPermissionsDenied() {
        // Shown when the user refuses but can still be asked again.
        Toast.makeText(context, R.string.label_provide_camera_and_storage_permissions, Toast.LENGTH_SHORT).show()
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeverAskAgain() {
        // Shown when the system will no longer show the dialog, with the same message as a plain
        // refusal.
        Toast.makeText(context, R.string.label_provide_camera_and_storage_permissions, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bitmap: Bitmap
        // Cancelled captures and other request codes are ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            if (activity == null || photoURI == null) {
                return
            }
            val resolver = activity?.contentResolver ?: return
            // Notifies observers of this URI that its content has changed.
            resolver.notifyChange(photoURI!!, null)
            try {
                // Loads the full-size image from the file the camera wrote.
                bitmap = MediaStore.Images.Media.getBitmap(resolver, photoURI)
                // The bitmap is already in memory, so the temporary file can be removed at this
                // point.
                photoPath?.let { deleteFile(it) }
                // Scale down keeping the orientation, then recompress as low quality JPEG
                val reSizedBitmap: Bitmap = if (bitmap.height > bitmap.width) {
                    Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false)
                } else {
                    Bitmap.createScaledBitmap(bitmap, imageHeight, imageWidth, false)
                }

                val bytes = ByteArrayOutputStream()
                // Quality 20 on the 0 to 100 scale.
                reSizedBitmap.compress(Bitmap.CompressFormat.JPEG, 20, bytes)

                val byteArray = bytes.toByteArray()

                // Decoding the compressed bytes again means the subclass receives the
                // reduced-quality image, not the scaled bitmap.
                val compressedBitmap: Bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
                onPhotoAvailable(compressedBitmap)
            } catch (e: Exception) {
                // Any failure in reading, scaling or decoding is only logged, and onPhotoAvailable
                // is not called.
                Log.e("Camera", e.toString())
            }
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File? {
        val context = this.activity ?: return null
        // createTempFile adds a unique part between the prefix and the .jpg suffix, so two photos
        // taken in the same second do not collide.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // This is the app-specific pictures directory on external storage. If it is null,
        // createTempFile falls back to the default temporary directory.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    private fun deleteFile(filePath: String) {
        val file = File(filePath)
        // Deletion is tried up to three ways: by the plain path, then by the canonical path, then
        // by name through Context.deleteFile.
        file.delete()
        if (file.exists()) {
            try {
                file.canonicalFile.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (file.exists() && context != null) {
                // Context.deleteFile resolves only the bare name inside the app's private files
                // directory.
                context?.deleteFile(file.name)
            }
        }
    }

    companion object {
        /**
         * Request code for the capture activity; it is separate from the permission request code
         * 0.
         */
        private const val REQUEST_IMAGE_CAPTURE = 100
        private const val PHOTO_URI = "photoURI"
        private const val PHOTO_PATH = "photoPath"
    }
}
