/*
 * Part of the in-memory Realm stand-in (see Realm.kt): the objects that findFirstAsync hands out. Each
 * follows its query: after every commit that changes the first match it takes that match's values and
 * tells its listeners; when the match goes away it turns invalid and they are told it was deleted.
 */
package io.realm

import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

internal object ObjectHandles {
    class State {
        var valid = false
        var last: Any? = null
        val listeners = CopyOnWriteArrayList<RealmObjectChangeListener<RealmModel>>()
    }

    private val states: MutableMap<Any, State> = Collections.synchronizedMap(WeakHashMap())

    fun state(obj: Any) = states[obj]

    fun <E : RealmModel> follow(handle: E, query: RealmQuery<E>) {
        val state = State()
        states[handle] = state
        take(handle, query, state)
        Realm.watch(object : Watcher(handle) {
            override fun changed(owner: Any) {
                val wasValid = state.valid
                if (!take(handle, query, state)) return
                val deleted = object : ObjectChangeSet {
                    override val isDeleted = wasValid && !state.valid
                }
                @Suppress("UNCHECKED_CAST")
                state.listeners.forEach { (it as RealmObjectChangeListener<E>).onChange(handle, deleted) }
            }
        })
    }

    /** Copies the query's first match into the handle; true when that changed what it holds. */
    private fun <E : RealmModel> take(handle: E, query: RealmQuery<E>, state: State): Boolean = Realm.lock.withLock {
        val match = query.findFirst()
        val now = match?.let { Realm.state(it) }
        if (now == state.last && state.valid == (match != null)) return false
        state.last = now
        state.valid = match != null
        if (match != null) Realm.copyFields(match, handle) { Realm.detach(it) }
        true
    }
}
