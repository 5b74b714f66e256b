/*
 * Holds the app's single Realm setup. The first getInstance call builds the object, which sets the
 * default Realm configuration and opens a default instance. The DAO accessors only create DAO
 * objects and never pass this database into them, so the DAOs reach Realm through the default
 * configuration set here. This means getInstance must run before any DAO touches Realm.
 */
package ro.altalia.datix.data.sources.database

import android.content.Context
import io.realm.Realm
import io.realm.RealmConfiguration
import ro.altalia.datix.data.sources.database.dao.AccountDao
import ro.altalia.datix.data.sources.database.dao.CategoryDao
import ro.altalia.datix.data.sources.database.dao.EndPointDao
import ro.altalia.datix.data.sources.database.dao.IncidentDao
import ro.altalia.datix.data.sources.database.dao.PersonTypeDao

/**
 * @Description The local database - Singleton
 */

class DataBase private constructor(private var context: Context) {
    private val database: Realm

    companion object {

        private const val DATABASE_NAME = "realm.realm"

        /**
         * Stays null until the first getInstance call, and refresh sets it back to null.
         */
        private var instance: DataBase? = null
        private val LOCK = Any()

        @Synchronized
        fun getInstance(context: Context): DataBase {
            // The unlocked null check lets later calls return the cached object. The recheck
            // inside the lock means only one caller constructs it.
            if (instance == null) {
                synchronized(LOCK) {
                    if (instance == null) {
                        instance =
                            DataBase(
                                context
                            )
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * With schema version 1 and deleteRealmIfMigrationNeeded, a schema mismatch deletes the stored
     * file instead of migrating it, so account data and tokens are lost.
     */
    init {
        Realm.init(this.context)
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name(DATABASE_NAME)
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build()
        )
        database =
            Realm.getDefaultInstance()
    }

    /**
     * Each accessor returns a new DAO on every call, and nothing is cached.
     */
    fun accountDao(): AccountDao {
        return AccountDao()
    }

    fun incidentDao(): IncidentDao {
        return IncidentDao()
    }

    fun personTypeDao(): PersonTypeDao {
        return PersonTypeDao()
    }

    fun categoryDao(): CategoryDao {
        return CategoryDao()
    }

    fun endPointDao(): EndPointDao {
        return EndPointDao()
    }

    /**
     * Dropping the cached instance makes the next getInstance build a new DataBase and repeat the
     * Realm setup in init.
     */
    fun refresh() {
        instance =
            null
    }
}
