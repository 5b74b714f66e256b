/*
 * Tests the photo step: the camera and storage permission request, taking up to two photos through
 * a simulated camera app, deleting one, keeping descriptions across navigation, and sending the
 * remaining photo as Base64 JPEG. Native graphics mode gives real bitmap pixels, and the
 * DecodingMedia shadow makes MediaStore decode the written file, so sizes and colours can be
 * checked after the app scales and re-encodes them. takePhoto delivers its result to whichever
 * activity is current, which lets one test rotate the screen mid-capture.
 */
package ro.altalia.datix

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import incidentserver.IncidentServer
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.ui.MainActivity
import ro.altalia.datix.ui.persons.PersonsFragment
import ro.altalia.datix.ui.photos.PhotosFragment
import ro.altalia.datix.ui.review.ReviewFragment

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PhotosTest.DecodingMedia::class])
class PhotosTest : AppTest() {

    /** Robolectric's MediaStore hands back a blank bitmap; the phone's decodes the file, as this does. */
    @Implements(MediaStore.Images.Media::class)
    class DecodingMedia {
        companion object {
            /**
             * Robolectric calls shadows of static methods statically, so JvmStatic is needed for
             * this to replace MediaStore.Images.Media.getBitmap.
             */
            @JvmStatic
            @Implementation
            fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    private val server = IncidentServer()

    @After
    fun stop() = server.close()

    @Before
    fun fresh() {
        // The token is issued by the same server that later receives the incident.
        loggedIn(server.loginUrl, server.login())
        // The phone has a camera app.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
    }

    /**
     * The camera app's part: it writes a JPEG of [color] where it was asked to and answers OK, to the
     * activity that [meanwhile] gives once the camera app is open.
     */
    private fun MainActivity.takePhoto(color: Int, width: Int, height: Int, meanwhile: () -> MainActivity = { this }): MainActivity {
        click(R.id.btTakePhoto)
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The app must pass an output URI under its FileProvider authority; the JPEG is written
        // there at quality 90 before any result is delivered.
        val uri = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ro.altalia.datixsawtak.fileprovider", uri.authority)
        contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result goes with the original request code to the activity meanwhile returns, which
        // may be a recreated one.
        val answered = meanwhile()
        shadowOf(answered).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null)
        idleUntil { true }
        // Once the result is handled, the app's external Pictures directory must hold no files.
        assertEquals(0, getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.list()!!.size)
        return answered
    }

    @Test
    fun upToTwoPhotosWithDescriptionsAreTakenDeletedAndKept() {
        // The controller is kept so the activity can be recreated later in the test.
        val controller = track(Robolectric.buildActivity(MainActivity::class.java)).setup()
        var main = controller.get().also { idleUntil { it.screen() is PersonsFragment } }
        // The incident is filled and saved directly, then navigation jumps straight to photos,
        // skipping the earlier screens.
        val incident = main.current().apply {
            persons.add(Person("Ana", "0"))
            category = Category(1, "CAT011", R.drawable.ic_infection_control, "Infection control")
            location = "Ward 3"
            dateTime = Date()
            descriptionType = Incident.DescriptionType.TEXT
            text = "Wet floor by the lift"
        }
        runBlocking { DataBase.getInstance(main).incidentDao().updateIncidentAsync(incident).await() }
        main.findNavController(R.id.navHost).navigate(R.id.photosFragment)
        idleUntil { main.screen() is PhotosFragment }

        main.click(R.id.btTakePhoto)
        // The first tap asks for both permissions together; denying both gives a toast, and photos
        // are taken only after they are granted.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        idleUntil { true }
        assertEquals(main.getString(R.string.label_provide_camera_and_storage_permissions), ShadowToast.getTextOfLatestToast())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.takePhoto(Color.RED, 1200, 1600)
        main.findViewById<RecyclerView>(R.id.rvPhotos).let { idleUntil { it.findViewHolderForAdapterPosition(0) != null } }
        main.findViewById<RecyclerView>(R.id.rvPhotos).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.etDescribe).setText("Wet floor")
        // The phone is turned while the camera app is open: the screen is made anew and still gets the photo.
        main = main.takePhoto(Color.BLUE, 1600, 1200) { controller.recreate().get().also { idleUntil { it.screen() is PhotosFragment } } }
        val list = main.findViewById<RecyclerView>(R.id.rvPhotos)
        idleUntil { list.adapter?.itemCount == 2 }
        // With two photos the take button is hidden, which is the two-photo limit.
        assertFalse(main.findViewById<Button>(R.id.btTakePhoto).isShown)

        // Row 1 is the blue photo; its delete button opens a confirmation whose right button
        // confirms.
        list.tap(1, R.id.btDelete)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btRight).performClick()
        idleUntil { list.adapter?.itemCount == 1 }

        main.click(R.id.btNext)
        idleUntil { main.screen() is ReviewFragment && main.current().photos.size == 1 }
        val photo = main.current().photos.single()
        assertEquals("Wet floor", photo.description)
        val bitmap = Base64.decode(photo.body, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // The red 1200 by 1600 photo comes back as 480 by 640, both sides times 0.4, so the aspect
        // ratio is kept; its centre pixel at 240, 320 must still be red, showing the blue one was
        // removed.
        assertEquals(listOf(480, 640), listOf(bitmap.width, bitmap.height))
        val middle = bitmap.getPixel(240, 320)
        assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 60)

        main.onBackPressed()
        // Back from review returns to photos with one row whose description is still there.
        idleUntil { main.screen() is PhotosFragment && main.findViewById<RecyclerView>(R.id.rvPhotos).adapter?.itemCount == 1 }
        val row = main.findViewById<RecyclerView>(R.id.rvPhotos).let { rv -> idleUntil { rv.findViewHolderForAdapterPosition(0) != null }; rv.findViewHolderForAdapterPosition(0)!!.itemView }
        assertEquals("Wet floor", row.findViewById<EditText>(R.id.etDescribe).text.toString())

        main.click(R.id.btNext)
        idleUntil { main.screen() is ReviewFragment }
        // Next on review sends the incident; the server's record holds the single photo with a
        // JPEG content type.
        main.click(R.id.btNext)
        idleUntil { server.incidents.isNotEmpty() }
        val sent = server.incidents.single().getAsJsonArray("photos").single().asJsonObject
        assertEquals("image/jpeg", sent.get("content-type").asString)
        // Every JPEG begins with the bytes FF D8 FF, so this checks that the sent body is JPEG
        // data.
        assertEquals(listOf(0xFF, 0xD8, 0xFF), Base64.decode(sent.get("body").asString, Base64.DEFAULT).take(3).map { it.toInt() and 0xFF })
    }
}
