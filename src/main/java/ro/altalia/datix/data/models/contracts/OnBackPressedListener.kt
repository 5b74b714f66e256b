package ro.altalia.datix.data.models.contracts

/**
 * Asked first on back; true lets the host go back.
 */
interface OnBackPressedListener {
    fun onBackPressed(): Boolean
}
