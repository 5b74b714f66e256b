/*
 * Retrofit offers each declared return type to this factory, and it only claims
 * Deferred<Resource<X>>. The adapter enqueues the call and completes a CompletableDeferred with
 * either Resource.Success or Resource.Error, so callers never see an exception from the HTTP
 * layer. Cancelling the Deferred cancels the underlying call.
 */
package ro.altalia.datix.data.sources.remote.config

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.UnknownHostException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.no_internet_error_message

/**
 * Adapts calls declared as Deferred<Resource<X>>, as LiveDataCallAdapterFactory does for LiveData.
 */
object CoroutineCallAdapterFactory : CallAdapter.Factory() {

  override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
    // Returning null lets Retrofit try the next factory.
    if (getRawType(returnType) != Deferred::class.java) return null
    // For Deferred<Resource<User>>, the second bound lookup yields User, which becomes the
    // responseType Retrofit converts the body into.
    val resourceType = getParameterUpperBound(0, returnType as ParameterizedType)
    require(getRawType(resourceType) == Resource::class.java) { "type must be a resource" }
    require(resourceType is ParameterizedType) { "resource must be parameterized" }
    return ResourceCallAdapter<Any>(getParameterUpperBound(0, resourceType))
  }

  private class ResourceCallAdapter<R : Any>(private val responseType: Type) : CallAdapter<R, Deferred<Resource<R>>> {

    override fun responseType() = responseType

    override fun adapt(call: Call<R>): Deferred<Resource<R>> {
      val deferred = CompletableDeferred<Resource<R>>()
      // The handler also runs on normal completion, so the isCancelled check limits call.cancel()
      // to cancellation.
      deferred.invokeOnCompletion { if (deferred.isCancelled) call.cancel() }
      call.enqueue(object : Callback<R> {
        override fun onFailure(call: Call<R>, throwable: Throwable) {
          // The no-internet branches look for this message
          deferred.complete(Resource.Error(if (throwable is UnknownHostException) no_internet_error_message else throwable.message))
        }

        override fun onResponse(call: Call<R>, response: Response<R>) {
          val errorBody = response.errorBody()
          val body = response.body()
          deferred.complete(when {
            // The error body is checked first because a non-2xx response has one while its body is
            // null. A 2xx response with no body falls through to the last branch.
            errorBody != null -> Resource.Error(errorBody.string())
            body != null -> Resource.Success(body)
            else -> Resource.Error("Server response null")
          })
        }
      })
      return deferred
    }
  }
}
