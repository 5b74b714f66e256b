/*
 * Declares the Retrofit endpoints: two POSTs that send an incident with either a text or a voice
 * description, and a GET for logout. Each takes the full request URL and the Authorization header
 * value from the caller. Each returns a Deferred Resource, so the LiveData adapter in RestClient
 * declines it and the coroutine adapter handles the call.
 */
package ro.altalia.datix.data.sources.remote

import kotlinx.coroutines.Deferred
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url
import ro.altalia.datix.data.models.remote.IncidentPayload
import ro.altalia.datix.data.models.remote.IncidentResponse
import ro.altalia.datix.data.models.remote.TextDescription
import ro.altalia.datix.data.models.remote.VoiceDescription
import ro.altalia.datix.data.sources.remote.utils.Resource

interface ApiService {

  @Headers("Content-Type: application/json")
  @POST
  fun sendTextIncidentAsync(
    @Url url: String,
    @Header("Authorization") token: String,
    @Body incident: IncidentPayload<TextDescription>
  ): Deferred<Resource<IncidentResponse>>

  @Headers("Content-Type: application/json")
  @POST
  fun sendAudioIncidentAsync(
    @Url url: String,
    @Header("Authorization") token: String,
    @Body incident: IncidentPayload<VoiceDescription>
  ): Deferred<Resource<IncidentResponse>>

  @Headers("Content-Type: application/json")
  @GET
  fun logout(
    @Url url: String,
    @Header("Authorization") token: String
  ): Deferred<Resource<Unit>>
}
