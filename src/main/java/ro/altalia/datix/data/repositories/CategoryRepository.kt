/*
 * Passes category reads and resets straight through to CategoryDao and returns whatever the DAO
 * returns.
 */
package ro.altalia.datix.data.repositories

import android.content.Context
import ro.altalia.datix.data.sources.database.dao.CategoryDao

/**
 * @Description All methods for handling the Category
 */

class CategoryRepository(private val categoryDao: CategoryDao) {

    fun getCategoriesAsync() = categoryDao.getCategoriesAsync()

    /**
     * The only difference from getCategoriesAsync is that this passes true to the same DAO query.
     */
    fun getOtherCategoriesAsync() = categoryDao.getCategoriesAsync(true)

    fun resetCategoriesAsync(context: Context) = categoryDao.resetCategoriesAsync(context)
}
