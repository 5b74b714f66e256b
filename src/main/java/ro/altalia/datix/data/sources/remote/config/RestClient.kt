/*
 * Builds a single ApiService once, when the object is first accessed. Requests go through an
 * OkHttp client with a 15-second connect timeout, 30-second read and write timeouts, and logging
 * switched off.
 */
package ro.altalia.datix.data.sources.remote.config

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import ro.altalia.datix.data.sources.remote.ApiService

object RestClient {

  val apiService: ApiService

  init {
    val loggingInterceptor = HttpLoggingInterceptor()
    loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE)
    val client = OkHttpClient.Builder()
      .addInterceptor(loggingInterceptor)
      .connectTimeout(15, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .build()
    // Converter factories are tried in order, so strings and Unit bodies are claimed before Gson,
    // which would accept any type. Call adapters likewise give LiveData returns to the LiveData
    // factory first.
    val retrofit = Retrofit.Builder()
      // every request passes its full url via @Url
      .baseUrl("https://google.com")
      .client(client)
      .addConverterFactory(ScalarsConverterFactory.create())
      .addConverterFactory(UnitConverterFactory)
      .addConverterFactory(GsonConverterFactory.create())
      .addCallAdapterFactory(LiveDataCallAdapterFactory)
      .addCallAdapterFactory(CoroutineCallAdapterFactory)
      .build()
    apiService = retrofit.create(ApiService::class.java)
  }
}
