/*
 * Lets a screen ask its host to show or hide loading.
 */
package ro.altalia.datix.data.models.contracts

interface OnShowLoadingListener {
    fun showLoading()
    fun hideLoading()
}
