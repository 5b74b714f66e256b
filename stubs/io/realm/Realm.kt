/*
 * Stand-in for the Realm database runtime (io.realm), whose native library cannot load on these
 * machines. It keeps the data in memory for the life of the process and has only the members the
 * app's DAOs and LiveData helpers call: queries on the data as it is now, transactions, upserts by
 * @PrimaryKey (nested objects too), detached deep copies, and change notifications for async
 * results delivered on the looper of the thread that made them.
 */
package io.realm

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

interface RealmModel

abstract class RealmObject : RealmModel

open class RealmList<E> : ArrayList<E>()

enum class Sort { ASCENDING, DESCENDING }

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}

interface ObjectChangeSet {
    val isDeleted: Boolean
}

fun interface RealmObjectChangeListener<T : RealmModel> {
    fun onChange(t: T, changeSet: ObjectChangeSet?)
}

class RealmConfiguration private constructor() {
    class Builder {
        fun name(name: String) = this
        fun schemaVersion(version: Long) = this
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration()
    }
}

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    companion object {
        private val default = Realm()
        internal val lock = ReentrantLock()
        private val writer = Executors.newSingleThreadExecutor { Thread(it, "realm-writer").apply { isDaemon = true } }
        private val tables = HashMap<Class<*>, LinkedHashMap<Any?, RealmModel>>()
        private val watchers = ArrayList<Watcher>()

        @JvmStatic
        fun init(context: Context) = Unit

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) = Unit

        @JvmStatic
        fun getDefaultInstance(): Realm = default

        internal fun table(clazz: Class<*>) = tables.getOrPut(clazz) { LinkedHashMap() }

        internal fun watch(watcher: Watcher) = synchronized(watchers) { watchers.add(watcher) }

        private fun committed() {
            synchronized(watchers) {
                watchers.removeAll { !it.alive() }
                watchers.toList()
            }.forEach { it.deliver() }
        }

        private val fieldsOf = ConcurrentHashMap<Class<*>, List<Field>>()

        /** A model's stored fields, looked up once per class: every query and copy reads them. */
        internal fun fields(clazz: Class<*>): List<Field> = fieldsOf.getOrPut(clazz) {
            val result = ArrayList<Field>()
            var c: Class<*>? = clazz
            while (c != null && c != RealmObject::class.java && c != Any::class.java) {
                c.declaredFields.filter { !Modifier.isStatic(it.modifiers) }.forEach {
                    it.isAccessible = true
                    result.add(it)
                }
                c = c.superclass
            }
            result
        }

        private fun primaryKey(obj: Any): Any? =
            fields(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }?.get(obj)
                ?: System.identityHashCode(obj)

        internal fun <E : Any> newInstance(clazz: Class<E>): E =
            clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()

        /** Copies every field of [from] into [to]: models and lists through [model], byte arrays cloned. */
        internal fun copyFields(from: Any, to: Any, model: (RealmModel) -> RealmModel) {
            fields(from.javaClass).forEach { f ->
                f.set(to, when (val v = f.get(from)) {
                    is RealmModel -> model(v)
                    is RealmList<*> -> RealmList<Any?>().apply { v.forEach { add(if (it is RealmModel) model(it) else it) } }
                    is ByteArray -> v.copyOf()
                    else -> v
                })
            }
        }

        internal fun <E : RealmModel> detach(obj: E): E =
            newInstance(obj.javaClass).also { copyFields(obj, it) { m -> detach(m) } }

        /** A comparable picture of an object's values, nested objects included. */
        internal fun state(value: Any?): Any? = when (value) {
            is RealmModel -> fields(value.javaClass).map { state(it.get(value)) }
            is List<*> -> value.map { state(it) }
            is ByteArray -> value.toList()
            else -> value
        }
    }

    fun <E : RealmModel> where(clazz: Class<E>) = RealmQuery(this, clazz)

    fun executeTransactionAsync(transaction: Transaction) {
        writer.execute {
            try {
                executeTransaction(transaction)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
        } finally {
            commitTransaction()
        }
    }

    fun beginTransaction() = lock.lock()

    fun commitTransaction() {
        lock.unlock()
        if (!lock.isHeldByCurrentThread) committed()
    }

    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E = lock.withLock {
        val rows = table(obj.javaClass)
        val key = primaryKey(obj)
        @Suppress("UNCHECKED_CAST")
        val managed = rows[key] as E? ?: newInstance(obj.javaClass).also { rows[key] = it }
        if (managed !== obj) copyFields(obj, managed) { copyToRealmOrUpdate(it) }
        managed
    }

    fun <E : RealmModel> copyToRealmOrUpdate(objects: Iterable<E>): List<E> = objects.map { copyToRealmOrUpdate(it) }

    fun insertOrUpdate(obj: RealmModel) {
        copyToRealmOrUpdate(obj)
    }

    fun <E : RealmModel> copyFromRealm(obj: E): E = lock.withLock { detach(obj) }

    fun <E : RealmModel> copyFromRealm(objects: Iterable<E>): List<E> = lock.withLock { objects.map { detach(it) } }

    fun delete(clazz: Class<out RealmModel>) = lock.withLock { table(clazz).clear() }
}

internal inline fun <T> ReentrantLock.withLock(block: () -> T): T {
    lock()
    try {
        return block()
    } finally {
        unlock()
    }
}

/** An async result or object that is told of each commit, on the looper of the thread that made it. */
internal abstract class Watcher(owner: Any) {
    private val ref = WeakReference(owner)
    private val handler = Looper.myLooper()?.let { Handler(it) }

    fun alive() = ref.get() != null

    fun deliver() {
        val owner = ref.get() ?: return
        handler?.post { changed(owner) } ?: changed(owner)
    }

    abstract fun changed(owner: Any)
}
