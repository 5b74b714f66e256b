/*
 * Keeps the chosen language code under one key in private preferences; getLanguage returns null
 * until saveLocale has run. updateContext sets the JVM default locale and copies the configuration
 * with that locale and its layout direction. It writes the copy into the given context's resources
 * and returns a new context built from it.
 */
package ro.altalia.datix.tools

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * The language the user chose, kept in preferences, and contexts that show it.
 */
object LocaleHelper {
    private const val PREFERENCES = "locale"
    private const val LANGUAGE = "language"

    fun getLanguage(context: Context): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(LANGUAGE, null)

    fun saveLocale(context: Context, language: String) {
        // apply() writes to disk asynchronously, but an immediate getLanguage already sees the
        // value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(LANGUAGE, language).apply()
    }

    fun updateContext(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }
}
