/*
 * Shared compile-time constants: a host-lookup error text, a camera request code, dialog tags, a
 * bundle key, photo dimensions, language and locale codes, person types and harm-score codes.
 */
package ro.altalia.datix.tools

/**
 * API
 */
internal const val no_internet_error_message: String = "Unable to resolve host"

/**
 * App
 */

internal const val captureImageRequestCode: Int = 100

/**
 * Tag
 */
internal const val argTime = "time"

internal const val tagDateDialog = "DateDialog"
internal const val tagTimeDialog = "TimeDialog"

/**
 * Bundle
 */
internal const val BUNDLE_IS_MEDICAL_KEY = "isMedicationError"

/**
 * Image
 */
internal const val imageWidth: Int = 480
internal const val imageHeight: Int = 640

/**
 * Locale
 */
internal const val LANG_EN = "en"
internal const val LANG_AR = "ar"

/**
 * Full tags returned by getDisplayedLocale when both device and app languages are English or
 * Arabic, while LANG_EN and LANG_AR are matched against lowercased language codes.
 */
internal const val LOCALE_EN = "en-GB"
internal const val LOCALE_AR = "ar-SA"
internal const val englishLanguage = "English"

/**
 * Person Type
 */
internal const val PERSON_TYPE_STAFF = "Staff"
internal const val PERSON_TYPE_PATIENT = "Patient"
internal const val PERSON_TYPE_OTHER = "Other"


/**
 * Harm Score
 */
internal const val HARM_SCORE_A = "LOH001"
internal const val HARM_SCORE_B = "LOH002"
internal const val HARM_SCORE_C = "LOH003"
internal const val HARM_SCORE_D = "LOH004"
internal const val HARM_SCORE_E = "LOH005"
internal const val HARM_SCORE_F = "LOH006"
internal const val HARM_SCORE_G = "LOH007"
internal const val HARM_SCORE_H = "LOH008"
internal const val HARM_SCORE_I = "LOH009"
internal const val HARM_SCORE_NEAR_MISS = "LOH010"
internal const val HARM_SCORE_MINOR = "LOH011"
internal const val HARM_SCORE_MODERATE = "LOH012"
internal const val HARM_SCORE_MAJOR = "LOH013"
internal const val HARM_SCORE_CATASTROPHIC = "LOH014"
internal const val HARM_SCORE_NONE = "LOH015"
