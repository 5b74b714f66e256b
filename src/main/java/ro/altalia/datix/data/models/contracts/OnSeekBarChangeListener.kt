package ro.altalia.datix.data.models.contracts

import android.widget.SeekBar

/**
 * A SeekBar listener where only onProgressChanged has to be written.
 */
interface OnSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
