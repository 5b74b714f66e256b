package ro.altalia.datix.ui.views

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * inputTime is in seconds. GMT avoids a local offset; minutes wrap past 59, so 3725 gives "02:05".
 */
fun convertToHHmmFormat(inputTime: Int): String {
    val date = Date(inputTime * 1000L)
    val simpleDateFormat = SimpleDateFormat("mm:ss", Locale.ENGLISH)
    simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
    val value = simpleDateFormat.format(date)
    return value
}
