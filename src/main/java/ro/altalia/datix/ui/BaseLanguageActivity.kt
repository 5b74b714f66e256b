/*
 * Runs each activity in the saved language or, when none is saved, in English if the device's
 * display language equals englishLanguage and in Arabic otherwise. The context is wrapped in
 * attachBaseContext, updated again before super.onCreate, and the window's layout direction is set
 * on attach. changeLanguage saves the opposite language, updates this context and then runs the
 * callback.
 */
package ro.altalia.datix.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import ro.altalia.datix.tools.LocaleHelper
import ro.altalia.datix.tools.englishLanguage

const val AR = "ar"
const val DEBUG_LANG = "DEBUG_LANG"
const val EN = "en"

abstract class BaseLanguageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        fixLocale()
        super.onCreate(savedInstanceState)
    }

    private fun fixLocale() {
        this.let {
            val lang = configLanguage(it)
            LocaleHelper.updateContext(it, lang)
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        newBase?.let {
            val lang = configLanguage(it)
            Log.d(DEBUG_LANG, "Language is: $lang")
            // The activity's resources resolve through the context returned here, which is set
            // before onCreate runs.
            super.attachBaseContext(LocaleHelper.updateContext(it, lang))
        } ?: super.attachBaseContext(newBase)
    }

    /**
     * Example: with nothing saved and a device display language other than englishLanguage, this
     * gives AR.
     */
    private fun configLanguage(newBase: Context) = LocaleHelper.getLanguage(newBase) ?: if (Locale.getDefault().displayLanguage == englishLanguage) {
        EN
    } else {
        AR
    }

    fun changeLanguage(callback: () -> Unit) {
        // Switches away from the language shown, the saved one or, with none saved, the device's.
        val targetLang = if (configLanguage(baseContext) == AR) EN else AR
        LocaleHelper.saveLocale(this, targetLang)
        LocaleHelper.updateContext(this, targetLang)
        callback.invoke()
    }

    fun isEnglish() = configLanguage(baseContext) == EN

    override fun onAttachedToWindow() {
        // RTL whenever Arabic is shown, saved or chosen by configLanguage for the device.
        window.decorView.layoutDirection = if (AR == configLanguage(this)) View.LAYOUT_DIRECTION_RTL
        else View.LAYOUT_DIRECTION_LTR
        super.onAttachedToWindow()
    }
}
