/* Stand-in for Fabric, which starts the Crashlytics crash reporter; not served here, it does nothing. */
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    fun with(context: Context, vararg kits: Any) = Unit
}
