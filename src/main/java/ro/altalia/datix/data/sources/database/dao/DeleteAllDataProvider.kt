/*
 * A private function object that, when invoked, returns the shared DeleteAllDataTransaction
 * instance.
 */
package ro.altalia.datix.data.sources.database.dao

import io.realm.Realm

private object DeleteAllDataProvider : (() -> Realm.Transaction) {
    override fun invoke(): Realm.Transaction = DeleteAllDataTransaction
}
