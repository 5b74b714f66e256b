package ro.altalia.datix.data.sources.database.dao

import androidx.lifecycle.LiveData
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import ro.altalia.datix.data.sources.database.utils.RObjectLiveData
import ro.altalia.datix.data.sources.database.utils.RResultLiveData

open class BaseDao {

    /**
     * Results are copied out of Realm, so the list holds detached objects that later writes will
     * not update. A query belongs to the thread that built it, so it runs there, not on Realm's
     * writer thread; the lambda form below runs off the calling thread.
     */
    protected fun <T: RealmObject> findAllAsync(query: RealmQuery<T>): Deferred<List<T>> {
            val deferredResult = CompletableDeferred<List<T>>()

            val results = query.findAll()
            // Detach the results so they can be used on any thread
            val detachedObjects = query.realm.copyFromRealm(results)
            deferredResult.complete(detachedObjects)
            return deferredResult
    }

    /**
     * The lambda is invoked twice: once only to reach its Realm, and again inside the transaction
     * so the query is built on the thread that runs it.
     */
    protected fun <T: RealmObject> findAllAsync(lambda: () -> RealmQuery<T>): Deferred<List<T>> {
            val deferredResult = CompletableDeferred<List<T>>()

            lambda.invoke().realm.executeTransactionAsync {
                val results = lambda.invoke().findAll()
                val detachedObjects = it.copyFromRealm(results)
                deferredResult.complete(detachedObjects)
            }
            return deferredResult
    }

    /**
     * Completes with a detached copy of the first match, or with null when nothing matches. Like
     * the list form above, the query runs on the thread that built it.
     */
    protected fun <T: RealmObject> findFirstAsync(query: RealmQuery<T>): Deferred<T?> {
            val deferredResult = CompletableDeferred<T?>()

            val result = query.findFirst()
            if (result != null) {
                val detachedObjects = query.realm.copyFromRealm(result)
                deferredResult.complete(detachedObjects)
            } else {
                // Completing with null here means an empty match still resolves the deferred.
                deferredResult.complete(null)
            }
            return deferredResult
    }

    protected fun <T: RealmObject> findFirstAsync(lambda: () -> RealmQuery<T>): Deferred<T?> {
            val deferredResult = CompletableDeferred<T?>()

            lambda.invoke().realm.executeTransactionAsync {
                val result = lambda.invoke().findFirst()
                if (result != null) {
                    val detachedObjects = it.copyFromRealm(result)
                    deferredResult.complete(detachedObjects)
                } else {
                    deferredResult.complete(null)
                }
            }
            return deferredResult
    }

    /**
     * The deferred is completed from inside the transaction body, so it signals the body ran, not
     * that the commit has finished.
     */
    protected fun executeTransactionAsync(transaction: Realm.Transaction): Deferred<Unit> {
            val deferredResult = CompletableDeferred<Unit>()
            Realm.getDefaultInstance().executeTransactionAsync {
                transaction.execute(it)
                deferredResult.complete(Unit)
            }
            return deferredResult
    }

    protected fun executeTransactionAsync(lambdaTransaction: () -> Realm.Transaction): Deferred<Unit> {
        val deferredResult = CompletableDeferred<Unit>()
        Realm.getDefaultInstance().executeTransactionAsync {
            lambdaTransaction.invoke().execute(it)
            deferredResult.complete(Unit)
        }
        return deferredResult
    }

    /**
     * Runs on the calling thread, and the write is committed only after the transaction body
     * returns.
     */
    protected fun executeTransaction(lambdaTransaction: () -> Realm.Transaction) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        lambdaTransaction.invoke().execute(realm)
        realm.commitTransaction()
    }


    /**
     * The returned LiveData wraps the live results rather than a detached copy.
     */
    protected fun <T: RealmModel> RealmResults<T>.asLiveData(): LiveData<List<T>> = RResultLiveData(this)

    protected fun <T: RealmModel> T.asLiveData(): LiveData<T> = RObjectLiveData(this)

}
