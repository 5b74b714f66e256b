/*
 * A reusable transaction that removes every Account row and no other type, so it must run inside a
 * write transaction.
 */
package ro.altalia.datix.data.sources.database.dao

import io.realm.Realm
import ro.altalia.datix.data.models.database.Account

internal object DeleteAllDataTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.delete(Account::class.java)
    }
}
