package ro.altalia.datix.data.models.contracts

/**
 * Told the outcome of the login screen.
 */
interface OnNavigationChangeListener {
    fun onLoginResult(loginSuccessFull: Boolean)
}
