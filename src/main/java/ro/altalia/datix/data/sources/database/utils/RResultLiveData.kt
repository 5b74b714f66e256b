package ro.altalia.datix.data.sources.database.utils

import androidx.lifecycle.LiveData
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmModel
import io.realm.RealmResults

/**
 * A [LiveData] object which uses a [RealmResults] and also keeps it up to date.
 *
 */
class RResultLiveData<T : RealmModel> (results: RealmResults<T>) : LiveData<List<T>>() {

    private val results: RealmResults<T>

    private val listener =
        RealmChangeListener<RealmResults<T>> { results ->
            // update the value of this live data with a copy of the new results
            postValue(Realm.getDefaultInstance().copyFromRealm(results))
        }

    init {
        this.results = results
        this.results.addChangeListener(listener)
    }

    override fun onActive() {
        with(results) {
            // Re-attached on every activation so updates resume after the observer comes back.
            addChangeListener(listener)
        }
    }

    override fun onInactive() {
        // While no observer is active, result changes are not pushed.
        results.removeChangeListener(listener)
    }
}
