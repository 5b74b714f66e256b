/*
 * Receives the category a user picks in the dialog's list.
 */
package ro.altalia.datix.ui.categories

import ro.altalia.datix.data.models.database.Category

interface OtherCategorySelectDialogFragmentCallBack {
    fun onOtherCategorySelected(category: Category)
}
