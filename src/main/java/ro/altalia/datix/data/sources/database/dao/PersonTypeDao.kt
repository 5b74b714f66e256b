/*
 * Supplies the fixed set of person categories from the default Realm, and can rebuild that set
 * from string resources.
 */
package ro.altalia.datix.data.sources.database.dao

import android.content.Context
import io.realm.Realm
import kotlinx.coroutines.Deferred
import ro.altalia.datix.R
import ro.altalia.datix.data.models.database.PersonType

class PersonTypeDao:BaseDao() {

    fun getPersonTypesAsync(): Deferred<List<PersonType>> = findAllAsync {
        Realm.getDefaultInstance().where(PersonType::class.java)
    }


    /**
     * Ids 0 to 2 are fixed, so a reset overwrites the three rows rather than duplicating them.
     * R.array.persons needs at least three entries, or indexing throws.
     */
    fun resetPersonTypesAsync(context: Context): Deferred<Unit> = executeTransactionAsync {
        Realm.Transaction { realm ->
            val persons = context.resources.getStringArray(R.array.persons)
            realm.copyToRealmOrUpdate(mutableListOf(
                    PersonType(0, persons[0], R.drawable.ic_patient, persons[0], R.drawable.ic_patient_selected),
                    PersonType(1, persons[1], R.drawable.ic_staff, persons[1], R.drawable.ic_staff_selected),
                    PersonType(2, persons[2], R.drawable.ic_other, persons[2], R.drawable.ic_other_selected)
            ))
        }
    }
}
