/*
 * Stand-in for Realm's live results (io.realm.RealmResults), part of the in-memory Realm stand-in in
 * Realm.kt: every read re-runs the query on the data as it is now.
 */
package io.realm

import java.util.concurrent.CopyOnWriteArrayList

class RealmResults<E : RealmModel> internal constructor(private val query: RealmQuery<E>) : AbstractList<E>() {
    internal val listeners = CopyOnWriteArrayList<RealmChangeListener<RealmResults<E>>>()

    override val size get() = query.run().size

    override fun get(index: Int) = query.run()[index]

    override fun iterator() = query.run().iterator()

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.addIfAbsent(listener)
    }

    fun removeChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.remove(listener)
    }
}
