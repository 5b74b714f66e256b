package ro.altalia.datix.data.sources.remote.utils

/**
 * A generic class that contains data and status about loading this data.
 */
sealed class Resource<T> {

    class Loading<T>(val data: T? = null) : Resource<T>()
    class Success<T : Any>(val data: T) : Resource<T>()
    class Error<T>(val error: String?, val data: T? = null) : Resource<T>() {
        /**
         * Only the throwable's message is kept; data stays null.
         */
        constructor(exception: Throwable) : this(exception.message)
        /**
         * Copies just the error text into a new Error, dropping the source's data.
         */
        constructor(data: Error<out T>) : this(data.error)
    }
}
