/*
 * Small Android helpers: text cleanup and checks, color and drawable lookup, toasts, a custom
 * dialog built from one of three layouts, Base64 conversion of bitmaps both ways, a locale tag
 * picker and view inflation. getBase64Encoded yields a single-line JPEG string that decodeToBitmap
 * turns back into a bitmap. showDialog shows the dialog before wiring its buttons, which it finds
 * inside the inflated layout it already holds.
 */
package ro.altalia.datix.tools

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import ro.altalia.datix.R

/**
 * String
 */
internal fun String.normalize(): String {
    // NFD splits "é" into "e" plus a combining acute accent, which the regex then strips, leaving
    // "e".
    val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
    val regex = Regex("\\p{InCombiningDiacriticalMarks}+")
    return regex.replace(temp, "")
}

/**
 * Context
 */
internal fun Context.color(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)
internal fun Context.drawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(this, id)
internal fun Context.shortToast(message: String?) {
    // A toast with no text shows nothing on a phone.
    message ?: return
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

internal fun Context.showDialog(
    message: String,
    title: String? = null,
    leftButtonText: String? = null,
    rightButtonText: String? = null,
    leftButtonListener: () -> Unit = {},
    rightButtonListener: () -> Unit = {},
    hasCloseButton: Boolean = false,
    cancelable: Boolean = true,
    verticalButtonsForUntitled: Boolean = false
) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.CustomDialog)
    val view: View

    val inflater = LayoutInflater.from(this)
    // The layout depends on the title: without one, verticalButtonsForUntitled picks between two
    // untitled layouts, while with one it is ignored.
    if (title == null) {
        // No title
        view = if (!verticalButtonsForUntitled) {
            inflater.inflate(R.layout.dialog_information_untitled, null)
        } else {
            inflater.inflate(
                R.layout.dialog_information_untitled_vertical_buttons,
                null
            )
        }
    } else {
        //There is a title
        view = inflater.inflate(R.layout.dialog_information_titled, null)
        view.findViewById<TextView>(R.id.tvTitle).text = title
    }

    builder.apply {
        // With cancelable false, back press and outside taps do not close the dialog, so only the
        // buttons can.
        setCancelable(cancelable)
        setView(view)
    }

    val tvMessage = view.findViewById<TextView>(R.id.tvMessage)
    tvMessage.text = message

    val alertDialog = builder.create()

    // Buttons are configured after show, but their views come from the same inflated layout, so
    // the changes still reach the visible dialog.
    alertDialog.show()

    val btnLeftButton = view.findViewById<Button>(R.id.btLeft)
    // A null or blank label hides the button entirely, so passing only rightButtonText gives a
    // single-button dialog.
    if (leftButtonText.isNullOrBlank()) {
        btnLeftButton.visibility = View.GONE
    } else {
        btnLeftButton.visibility = View.VISIBLE
        btnLeftButton.text = leftButtonText
        // The dialog is dismissed before the listener runs, so the listener may open another
        // dialog.
        btnLeftButton.setOnClickListener {
            alertDialog.dismiss()
            leftButtonListener()
        }
    }

    val btnRightButton = view.findViewById<Button>(R.id.btRight)
    if (rightButtonText.isNullOrBlank()) {
        btnRightButton.visibility = View.GONE
    } else {
        btnRightButton.visibility = View.VISIBLE
        btnRightButton.text = rightButtonText
        btnRightButton.setOnClickListener {
            alertDialog.dismiss()
            rightButtonListener()
        }
    }

    // The close icon only dismisses and calls neither listener.
    val btnClose = view.findViewById<ImageView>(R.id.ivClose)
    if (hasCloseButton) {
        btnClose.visibility = View.VISIBLE
        btnClose.setOnClickListener {
            alertDialog.dismiss()
        }
    } else {
        btnClose.visibility = View.GONE
    }

}

/**
 * Bitmap
 */
internal fun Bitmap.getBase64Encoded(): String {
    val stream = ByteArrayOutputStream()
    // JPEG, as each photo is labelled; at 100 it adds little loss to the already compressed capture.
    this.compress(Bitmap.CompressFormat.JPEG, 100, stream)
    val byteArray = stream.toByteArray()
    // DEFAULT mode breaks output into lines, so removing "\n" gives one continuous string.
    return Base64.encodeToString(byteArray, Base64.DEFAULT).replace("\n", "")
}

/**
 * Base64
 */
internal fun String.decodeToBitmap(): Bitmap {
    // DEFAULT decoding accepts the single-line string from getBase64Encoded as well as wrapped
    // input.
    val decodedString = Base64.decode(this, Base64.DEFAULT)
    return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
}


/**
 * has at least 1 Alphanumeric character
 */
internal fun String.hasAtLeast1AlphaNumeric(): Boolean {
    // (?U) makes \W Unicode-aware as on Android, so letters such as Arabic count; "__!!" gives 0
    // and returns false.
    val count = this.replace("(?U)\\W".toRegex(), "").replace("_", "").length
    return count > 0
}

/**
 * Locale
 */
internal fun Context?.getDisplayedLocale(): String {

    var device: String
    var country: String
    var app: String

    // A null context, application context or resources all fall back to English.
    if (this == null) return LOCALE_EN
    val appContext = this.applicationContext ?: return LOCALE_EN
    val appResources = appContext.resources ?: return LOCALE_EN
    // The caller's own resources may carry a different locale than the application's, which is how
    // device and app languages are told apart.
    val thisResources = this.resources

    // From API 24 the configuration holds a locale list, and its first entry is the primary one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        device = appResources.configuration.locales[0].language.lowercase()
        country = appResources.configuration.locales[0].country
        app = thisResources.configuration.locales[0].language.lowercase()
    } else {
        device = appResources.configuration.locale.language.lowercase()
        country = appResources.configuration.locale.country
        app = thisResources.configuration.locale.language.lowercase()
    }

    val deviceEnglish = device == LANG_EN
    val deviceArabic = device == LANG_AR
    val displayedEnglish = app == LANG_EN
    val displayedArabic = app == LANG_AR


    // The displayed app language wins when both are English or Arabic; otherwise language and
    // uppercased country join with no separator, e.g. device "fr", country "FR" gives "frFR".
    return if (deviceEnglish && displayedArabic) {
        LOCALE_AR
    } else if (deviceEnglish && displayedEnglish) {
        LOCALE_EN
    } else if (deviceArabic && displayedArabic) {
        LOCALE_AR
    } else if (deviceArabic && displayedEnglish) {
        LOCALE_EN
    } else {
        "$device${country.uppercase()}"
    }
}

/**
 * Boolean
 */
internal fun Boolean.toInt(): Int {
    return if (this) 1 else 0
}

/**
 * View
 */
internal fun ViewGroup.inflate(resId: Int): View {
    // attachToRoot false uses this group only for layout params, so the caller must add the view
    // itself.
    return LayoutInflater.from(context)
        .inflate(resId, this, false)
}
