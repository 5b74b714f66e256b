/*
 * Stand-in for Realm's query (io.realm.RealmQuery), part of the in-memory Realm stand-in in Realm.kt:
 * equalTo/or/sort, run on the data as it is at each read.
 */
package io.realm

/**
 * Filters and sorts the in-memory table at each read; unlike Realm, which throws
 * IllegalStateException when async queries start on a thread without a Looper, findAllAsync here
 * works on any thread.
 */
class RealmQuery<E : RealmModel>(val realm: Realm, private val clazz: Class<E>) {
    private val anyOf = mutableListOf(mutableListOf<(Any) -> Boolean>())
    private var order: Pair<String, Sort>? = null

    private fun value(obj: Any, field: String) =
        Realm.fields(obj.javaClass).first { it.name == field }.get(obj)

    fun equalTo(field: String, value: Any?): RealmQuery<E> {
        anyOf.last().add { value(it, field) == value }
        return this
    }

    fun or(): RealmQuery<E> {
        anyOf.add(mutableListOf())
        return this
    }

    fun sort(field: String, sort: Sort): RealmQuery<E> {
        order = field to sort
        return this
    }

    internal fun run(): List<E> = Realm.lock.withLock {
        @Suppress("UNCHECKED_CAST")
        val rows = Realm.table(clazz).values.filter { row -> anyOf.any { all -> all.all { it(row) } } } as List<E>
        order?.let { (field, sort) ->
            val sorted = rows.sortedWith { a, b -> compareValues(value(a, field) as Comparable<Any>?, value(b, field) as Comparable<Any>?) }
            if (sort == Sort.DESCENDING) sorted.reversed() else sorted
        } ?: rows
    }

    fun findAll() = RealmResults(this)

    fun findAllAsync() = RealmResults(this).also { results ->
        object : Watcher(results) {
            private var last: Any? = Unit

            override fun changed(owner: Any) {
                val now = Realm.lock.withLock { Realm.state(results) }
                if (now == last) return
                last = now
                results.listeners.forEach { it.onChange(results) }
            }
        }.also { Realm.watch(it) }.deliver() // the first delivery tells the listeners it has loaded
    }

    fun findFirst(): E? = run().firstOrNull()

    fun findFirstAsync(): E = Realm.newInstance(clazz).also { handle ->
        ObjectHandles.follow(handle, this)
    }
}
