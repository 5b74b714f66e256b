/*
 * Passes person-type reads and resets straight through to PersonTypeDao.
 */
package ro.altalia.datix.data.repositories

import android.content.Context
import ro.altalia.datix.data.sources.database.dao.PersonTypeDao

/**
 * @Description All methods for handling the Person
 */

class PersonRepository(private val personTypeDao: PersonTypeDao) {

    fun getPersonTypesAsync() = personTypeDao.getPersonTypesAsync()

    /**
     * The reset is handed the Context as given.
     */
    fun resetPersonTypesAsync(context: Context) = personTypeDao.resetPersonTypesAsync(context)
}
