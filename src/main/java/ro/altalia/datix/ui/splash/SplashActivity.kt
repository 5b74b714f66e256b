package ro.altalia.datix.ui.splash

import android.os.Bundle
import ro.altalia.datix.R
import ro.altalia.datix.ui.BaseLanguageActivity

/**
 * Launcher: hosts the splash and About screens in its own nav graph.
 */
class SplashActivity : BaseLanguageActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
    }
}
