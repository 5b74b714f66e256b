/*
 * Lets Retrofit methods return LiveData<Resource<T>>. The factory accepts only that return shape
 * and yields an adapter whose LiveData enqueues the call the first time it becomes active. Loading
 * is posted first, then one Success or Error from the callback, and later activations do not
 * restart the call.
 */
package ro.altalia.datix.data.sources.remote.config

import androidx.lifecycle.LiveData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import ro.altalia.datix.data.sources.remote.utils.Resource

object LiveDataCallAdapterFactory : CallAdapter.Factory() {

  override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
    // Returning null tells Retrofit to try the next registered call adapter factory, which is what
    // happens for Deferred return types.
    if (CallAdapter.Factory.getRawType(returnType) != LiveData::class.java) return null
    val observableType = CallAdapter.Factory.getParameterUpperBound(0, returnType as ParameterizedType)
    val rawObservableType = CallAdapter.Factory.getRawType(observableType)
    // Once the outer type is LiveData, any other inner shape is a declaration error and fails with
    // IllegalArgumentException instead of falling through to another factory.
    require(rawObservableType == Resource::class.java) { "type must be a resource" }
    require(observableType is ParameterizedType) { "resource must be parameterized" }
    val bodyType = CallAdapter.Factory.getParameterUpperBound(0, observableType)
    return ResourceCallAdapter<Any>(bodyType)
  }

  private class ResourceCallAdapter<R : Any>(private val responseType: Type) : CallAdapter<R, LiveData<Resource<R>>> {

    override fun responseType(): Type {
      return responseType
    }

    override fun adapt(call: Call<R>): LiveData<Resource<R>> {
      return object : LiveData<Resource<R>>() {
        var started = AtomicBoolean(false)
        override fun onActive() {
          super.onActive()
          // compareAndSet lets only the first activation start the call; an observer that leaves
          // and returns finds started already true, so there is no second enqueue.
          if (started.compareAndSet(false, true)) {
            postValue(Resource.Loading())
            initCall()
          }
        }

        private fun initCall() {
          call.enqueue(object : Callback<R> {
            override fun onFailure(call: Call<R>, throwable: Throwable) {
              val error = Resource.Error<R>(throwable)
              postValue(error)
            }

            override fun onResponse(call: Call<R>, response: Response<R>) {
              val errorBody = response.errorBody()
              // A non-null errorBody marks a non-2xx response, and its text becomes the error
              // message.
              if (errorBody != null) {
                val error = Resource.Error<R>(errorBody.string())
                postValue(error)
              } else {
                val body = response.body()
                if (body != null) {
                  val success = Resource.Success(body)
                  postValue(success)
                } else {
                  val error = Resource.Error<R>("Server response null")
                  postValue(error)
                }
              }
            }
          })
        }
      }
    }
  }
}
