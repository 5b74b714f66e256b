package ro.altalia.datix.ui.views

/**
 * A no-op action for places that need a () -> Unit but have nothing to do.
 */
internal object StopAudioAction : () -> Unit {
    override fun invoke() {
        // nothing to do
    }
}
