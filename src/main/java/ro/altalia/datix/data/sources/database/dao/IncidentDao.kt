/*
 * Reads and writes Incident records in the default Realm, with each incident's stage kept as a
 * Status ordinal in the "_status" field. Screens get LiveData from async Realm queries that
 * refresh as the data changes. One-off lookups and writes return Deferred values through the
 * BaseDao helpers.
 */
package ro.altalia.datix.data.sources.database.dao

import androidx.lifecycle.LiveData
import io.realm.Realm
import io.realm.Sort
import kotlinx.coroutines.Deferred
import ro.altalia.datix.data.models.database.Incident

class IncidentDao : BaseDao() {

    /**
     * Matches on the enum ordinal, so reordering Incident.Status would change which stored rows
     * match. With no sort, if several incidents are in progress the one returned is not picked by
     * date.
     */
    fun getCurrentIncident(): LiveData<Incident> {
        return Realm.getDefaultInstance().where(Incident::class.java)
                .equalTo(K_STATUS, Incident.Status.IN_PROGRESS.ordinal)
                .findFirstAsync()
                .asLiveData()
    }

    fun getCompletedIncidents(): LiveData<List<Incident>> {
        return Realm.getDefaultInstance().where(Incident::class.java)
                .equalTo(K_STATUS, Incident.Status.COMPLETE.ordinal)
                .findAllAsync()
                .asLiveData()
    }


    fun getFailedIncidents(): LiveData<List<Incident>> {
        return Realm.getDefaultInstance().where(Incident::class.java)
                .equalTo(K_STATUS, Incident.Status.FAIL.ordinal)
                .findAllAsync()
                .asLiveData()
    }

    fun getCurrentIncidentAsync(): Deferred<Incident?> = findFirstAsync {
        Realm.getDefaultInstance().where(Incident::class.java).equalTo(K_STATUS, Incident.Status.IN_PROGRESS.ordinal)
    }

    /**
     * Upserts by primary key, so an incident whose id is already stored replaces that record
     * instead of adding another.
     */
    fun updateIncidentAsync(incident: Incident): Deferred<Unit> = executeTransactionAsync {
        Realm.Transaction { it.copyToRealmOrUpdate(incident) }
    }

    fun insertIncidentAsync(incident: Incident): Deferred<Unit> = executeTransactionAsync {
        Realm.Transaction { it.insertOrUpdate(incident) }
    }

    fun getIncidentByIdAsync(oldIncidentId: String) = findFirstAsync {
        Realm.getDefaultInstance().where(Incident::class.java).equalTo(K_ID, oldIncidentId)
    }

    /**
     * Runs synchronously and removes every Incident whatever its status.
     */
    fun deleteAllData() {
        executeTransaction { Realm.Transaction { it.delete(Incident::class.java) } }
    }

    /**
     * Leaves out IN_PROGRESS, so the current draft never shows in this history; newest dateTime
     * comes first.
     */
    fun getAllIncidentsOrderByDate(): LiveData<List<Incident>> {
        return Realm.getDefaultInstance().where(Incident::class.java)
                .equalTo(K_STATUS, Incident.Status.SENT.ordinal).or()
                .equalTo(K_STATUS, Incident.Status.FAIL.ordinal).or()
                .equalTo(K_STATUS, Incident.Status.COMPLETE.ordinal)
                .sort(K_DATETIME, Sort.DESCENDING)
                .findAllAsync()
                .asLiveData()
    }



    /**
     * These strings must match the Incident model's field names, or the queries above fail at
     * runtime.
     */
    companion object {
        private const val K_ID = "id"
        private const val K_DATETIME = "dateTime"
        private const val K_STATUS = "_status"
    }
}
