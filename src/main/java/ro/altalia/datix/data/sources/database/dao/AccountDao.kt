/*
 * Reads and writes the stored Account through Realm. Writes run as transactions from BaseDao, and
 * reads use its async find-first helper.
 */
package ro.altalia.datix.data.sources.database.dao

import io.realm.Realm
import kotlinx.coroutines.Deferred
import ro.altalia.datix.data.models.database.Account

/**
 * @Description Local database CRUD operations for the Account
 */

class AccountDao : BaseDao() {

    /**
     * copyToRealmOrUpdate inserts the account or overwrites the stored row that has the same
     * primary key.
     */
    fun updateUserAccountAsync(userAccount: Account) =
        executeTransactionAsync(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.copyToRealmOrUpdate(userAccount)
            }
        })

    fun getUserAccountAsync(): Deferred<Account?> {

        // The lambda only builds the query on the default instance, and the helper resolves its
        // first result, or null when there is none.
        return findFirstAsync {
            val realm = Realm.getDefaultInstance()
            realm.where(Account::class.java)
        }
    }

    fun deleteToken() {
        executeTransaction {
            object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    val account =
                        realm.copyFromRealm(realm.where(Account::class.java).findFirstAsync())
                    account.token = null
                    realm.copyToRealmOrUpdate(account)
                }
            }
        }
    }
}
