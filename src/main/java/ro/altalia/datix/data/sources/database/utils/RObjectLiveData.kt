/*
 * Exposes one Realm object as LiveData. A change listener is attached at construction and again
 * whenever observers arrive; after each change it posts a detached copy, or null once the object
 * is deleted. Activation also posts the current managed object, or null when it is invalid or not
 * loaded. The listener is removed when the last observer leaves.
 */
package ro.altalia.datix.data.sources.database.utils

import androidx.lifecycle.LiveData
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObjectChangeListener
import io.realm.kotlin.addChangeListener
import io.realm.kotlin.isLoaded
import io.realm.kotlin.isValid
import io.realm.kotlin.removeChangeListener

/**
 * A [LiveData] object which uses a [Realm] model object and also keeps it up to date.
 *
 */
class RObjectLiveData<T : RealmModel> (results: T) : LiveData<T>() {

    private val results: T

    private val listener =
        RealmObjectChangeListener<T> { model, changeSet ->
            // if the object was deleted, set value to null
            if (changeSet?.isDeleted == true) {
                postValue(null)
                // Returning here skips the copy step, since a deleted object is no longer valid.
                return@RealmObjectChangeListener
            }
            if (model.isValid() && model.isLoaded()) {
                postValue(
                    Realm
                        .getDefaultInstance()
                        .copyFromRealm(model)
                )
            }
        }

    init {
        this.results = results
        this.results.addChangeListener(listener)
    }

    override fun onActive() {
        if (results.isValid()) results.addChangeListener(listener)
        if (!results.isValid() || !results.isLoaded()) {
            postValue(null)
        } else {
            postValue(results)
        }
    }

    override fun onInactive() {
        if (results.isValid()) results.removeChangeListener(listener)
    }
}
