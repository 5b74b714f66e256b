/*
 * Checks the rules the screens rely on: token validity, harm score codes and review texts, and the
 * JSON sent to the incident server. It also covers the displayed locale, name validation, the two
 * Retrofit call adapters, and the incident, category, person-type and end point data. Most tests
 * use the database and repositories directly instead of screens; ReviewFragment's text mapping is
 * reached through reflection on a fragment attached to a started MainActivity. Answered feeds
 * fixed responses to the adapters, and now reads the first value a LiveData emits.
 */
package ro.altalia.datix

import android.content.res.Configuration
import androidx.lifecycle.LiveData
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import incidentserver.IncidentServer
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import ro.altalia.datix.data.models.database.Account
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.database.Incident.Status
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.repositories.EndPointRepository
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.data.sources.database.DataBase
import ro.altalia.datix.data.sources.remote.config.CoroutineCallAdapterFactory
import ro.altalia.datix.data.sources.remote.config.LiveDataCallAdapterFactory
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.getDisplayedLocale
import ro.altalia.datix.tools.hasAtLeast1AlphaNumeric
import ro.altalia.datix.ui.persons.PersonsFragment
import ro.altalia.datix.ui.review.ReviewFragment

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppTest() {
    /**
     * Both are getters, so each use fetches the application and the database instance again.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = DataBase.getInstance(app)

    @Test
    fun aTokenIsValidOnlyWhenPresentAndNotExpired() {
        assertFalse(Account().hasValidToken())
        assertTrue(Account("https://x.customer-portal.example", "Bearer t").hasValidToken())
        // An expiry one millisecond in the past makes the token invalid even though it is present.
        assertFalse(Account("https://x.customer-portal.example", "Bearer t").apply { tokenExpireAt = System.currentTimeMillis() - 1 }.hasValidToken())
    }

    @Test
    fun harmScoresMapToTheirCodesAndReviewTexts() {
        val codes = listOf("LOH015", "LOH010", "LOH011", "LOH012", "LOH013", "LOH014",
            "LOH001", "LOH002", "LOH003", "LOH004", "LOH005", "LOH006", "LOH007", "LOH008", "LOH009")
        // listOf(0..14).flatten() gives scores 0 to 14; score i maps to codes[i], and both 15 and
        // null fall back to LOH015, the code of score 0.
        assertEquals(codes + "LOH015" + "LOH015", (listOf(0..14).flatten() + 15 + null).map { Incident().apply { harmScore = it }.getHarmScoreAsString() })

        loggedIn()
        val main = startMain<PersonsFragment>()
        // commitNow attaches the fragment at once, so it has a context when its private method is
        // called.
        val review = ReviewFragment().also { main.supportFragmentManager.beginTransaction().add(it, "r").commitNow() }
        // harmLevelToText takes a boxed Integer, so the lookup names java.lang.Integer.
        val text = ReviewFragment::class.java.getDeclaredMethod("harmLevelToText", Integer::class.java).apply { isAccessible = true }
        val names = listOf(R.string.label_harm_level_none, R.string.label_harm_level_near_miss, R.string.label_harm_level_minor,
            R.string.label_harm_level_moderate, R.string.label_harm_level_major, R.string.label_harm_level_catastrophic,
            R.string.label_harm_level_A, R.string.label_harm_level_B, R.string.label_harm_level_C, R.string.label_harm_level_D,
            R.string.label_harm_level_E, R.string.label_harm_level_F, R.string.label_harm_level_G, R.string.label_harm_level_H,
            R.string.label_harm_level_I).map { main.getString(it) }
        // Scores 0 to 14 give the fifteen labels in order; 15 falls back to the label for 0.
        assertEquals(names + names[0], (0..15).map { text.invoke(review, it) })
    }

    @Test
    fun thePayloadNamesPersonTypesAndCodesInEveryLanguageAndTheUrlTakesOneSlash() {
        val server = IncidentServer()
        val token = server.login()
        val repository = IncidentRepository(db.incidentDao(), AndroidAudioConverter.with(app))
        // Each copy carries three persons of types 0, 1 and 2 and harm score 13, which is LOH008
        // in the code list above.
        fun incident(anonymously: Boolean) = incident(Status.COMPLETE, 5).apply {
            persons.clear()
            persons.addAll(listOf(Person("Ana", "0"), Person("Bo", "1"), Person("Cy", "2")))
            harmScore = 13
            this.anonymously = anonymously
        }
        runBlocking {
            assertTrue(repository.sendIncidentAsync(server.loginUrl, token, incident(false), "en-GB").await() is Resource.Success)
            // The second send adds a trailing slash to the base URL and must still succeed; it
            // also differs in language tag and anonymity.
            assertTrue(repository.sendIncidentAsync(server.loginUrl + "/", token, incident(true), "ar-SA").await() is Resource.Success)
        }
        server.close()
        val (english, arabic) = server.incidents
        for (sent in listOf(english, arabic)) {
            // Person types go out as English names whatever the language tag, and category,
            // severity and datetime are the same in both payloads.
            assertEquals(listOf("Patient", "Staff", "Other"), sent.getAsJsonArray("contacts").map { it.asJsonObject.get("personType").asString })
            assertEquals("CAT011", sent.get("category").asString)
            assertEquals("LOH008", sent.get("severity").asString)
            assertEquals("2024-03-05 09:00:00", sent.get("datetime").asString)
        }
        // The language tag is sent as given, and the anonymity flag as 0 or 1.
        assertEquals(listOf("en-GB" to 0, "ar-SA" to 1), listOf(english, arabic).map { it.get("language").asString to it.get("anonymously").asInt })
    }

    @Test
    fun theDisplayedLocaleFollowsTheChosenLanguageAndNamesNeedALetterOrDigit() {
        fun shown(device: String, app: String): String {
            RuntimeEnvironment.setQualifiers(device)
            val config = Configuration(this.app.resources.configuration).apply { setLocale(Locale.forLanguageTag(app)) }
            return this.app.createConfigurationContext(config).getDisplayedLocale()
        }
        // Arabic and English choices give ar-SA and en-GB whatever the device, while a French
        // device with French chosen gives the tag without a hyphen.
        assertEquals(listOf("ar-SA", "en-GB", "ar-SA", "en-GB", "frFR"),
            listOf(shown("en-rUS", "ar"), shown("en-rUS", "en"), shown("ar-rSA", "ar"), shown("ar-rSA", "en"), shown("fr-rFR", "fr")))

        assertEquals(listOf(true, true, true, false, false),
            listOf("Ana", "7", "أحمد", "!! __", " ").map { it.hasAtLeast1AlphaNumeric() })
    }

    /** A call whose answer is already known, as the network would give it. */
    private class Answered(private val answer: Response<String>?, private val failure: Throwable? = null) : Call<String> {
        /**
         * Calls back at once on the calling thread: with the response when there is one, otherwise
         * with the failure; clone returns this same fixed call.
         */
        override fun enqueue(callback: Callback<String>) = if (answer != null) callback.onResponse(this, answer) else callback.onFailure(this, failure!!)
        override fun execute() = answer!!
        override fun isExecuted() = true
        override fun cancel() = Unit
        override fun isCanceled() = false
        override fun clone() = this
        override fun request() = Request.Builder().url("http://localhost/").build()
        override fun timeout() = Timeout.NONE
    }

    /**
     * Used only for its methods' generic return types, which the adapter factories inspect.
     */
    interface Api {
        fun deferred(): kotlinx.coroutines.Deferred<Resource<String>>
        fun live(): LiveData<Resource<String>>
    }

    @Test
    fun bothCallAdaptersTurnAnswersIntoResources() {
        val retrofit = Retrofit.Builder().baseUrl("http://localhost/").build()
        // A function, so each adapter gets new calls: a success, a 401 with a plain text body, a
        // success with a null body, and a failed host lookup.
        fun answers() = listOf(Answered(Response.success("ok")), Answered(Response.error(401, "Invalid token".toResponseBody("text/plain".toMediaType()))),
            Answered(Response.success(null)), Answered(null, UnknownHostException("nohost.example")))
        fun Resource<String>.said() = when (this) {
            is Resource.Success -> "ok: $data"
            is Resource.Error -> "error: $error"
            else -> "loading"
        }
        val deferred = CoroutineCallAdapterFactory.get(Api::class.java.getMethod("deferred").genericReturnType, arrayOf(), retrofit)!!
        @Suppress("UNCHECKED_CAST")
        val viaDeferred = answers().map { runBlocking { (deferred as retrofit2.CallAdapter<String, kotlinx.coroutines.Deferred<Resource<String>>>).adapt(it).await().said() } }
        // The coroutine adapter reports the error body, a fixed message for a null body, and its
        // own message for the unknown host.
        assertEquals(listOf("ok: ok", "error: Invalid token", "error: Server response null", "error: Unable to resolve host"), viaDeferred)

        val live = LiveDataCallAdapterFactory.get(Api::class.java.getMethod("live").genericReturnType, arrayOf(), retrofit)!!
        @Suppress("UNCHECKED_CAST")
        val viaLiveData = answers().map { call ->
            val data = (live as retrofit2.CallAdapter<String, LiveData<Resource<String>>>).adapt(call)
            var last: Resource<String>? = null
            data.observeForever { last = it }
            idleUntil { last !is Resource.Loading }
            last!!.said()
        }
        // The LiveData adapter agrees on the first three but reports the exception's own message
        // for the failed lookup.
        assertEquals(listOf("ok: ok", "error: Invalid token", "error: Server response null", "error: nohost.example"), viaLiveData)
    }

    /**
     * Observes forever and waits for the first non-null value; the observer stays registered.
     */
    private fun <T> LiveData<T>.now(): T {
        var value: T? = null
        observeForever { value = it }
        idleUntil { value != null }
        return value!!
    }

    @Test
    fun theDataLayerKeepsOneIncidentInProgressAndListsTheRestNewestFirst() {
        val incidents = db.incidentDao()
        val current = incident(Status.IN_PROGRESS, 9)
        // Five incidents: one in progress, plus complete, failed and sent ones numbered 1 to 4.
        storeIncidents(incident(Status.COMPLETE, 1), incident(Status.FAIL, 2), incident(Status.SENT, 3), current, incident(Status.COMPLETE, 4))
        runBlocking {
            assertEquals(current.id, incidents.getCurrentIncidentAsync().await()!!.id)
            assertEquals(current.id, incidents.getCurrentIncident().now().id)
            assertEquals(listOf("Ward 1", "Ward 4"), incidents.getCompletedIncidents().now().mapNotNull { it.location }.sorted())
            assertEquals(listOf("Ward 2"), incidents.getFailedIncidents().now().map { it.location })
            // The full list holds the four incidents not in progress, from number 4 down to 1.
            assertEquals(listOf("Ward 4", "Ward 3", "Ward 2", "Ward 1"), incidents.getAllIncidentsOrderByDate().now().map { it.location })

            IncidentRepository(incidents, AndroidAudioConverter.with(app)).refreshIncidentAsync(current.id).await()
            val fresh = incidents.getCurrentIncidentAsync().await()!!
            // Refreshing keeps the current incident's id but clears location and category and
            // empties the persons.
            assertEquals(listOf(current.id, null, null, 0), listOf(fresh.id, fresh.location, fresh.category, fresh.persons.size))
        }
    }

    @Test
    fun referenceDataIsResetWithoutDuplicatesAndEndPointsAreWrittenOnEveryStart() {
        runBlocking {
            // Resetting twice must not duplicate rows.
            repeat(2) {
                db.categoryDao().resetCategoriesAsync(app).await()
                db.personTypeDao().resetPersonTypesAsync(app).await()
            }
            val main = db.categoryDao().getCategoriesAsync().await()
            val other = db.categoryDao().getCategoriesAsync(true).await()
            assertEquals(listOf(8, 29, 3), listOf(main.size, other.size, db.personTypeDao().getPersonTypesAsync().await().size))
            assertEquals(app.resources.getStringArray(R.array.main_categories).toList(), main.map { it.text })
            // 37 distinct codes across the 8 main and 29 other rows means no code repeats.
            assertEquals(37, (main + other).map { it.category }.toSet().size)

            val endPoints = EndPointRepository(db.endPointDao())
            assertEquals(6, endPoints.endPoints().size)
            db.endPointDao().getEndPointsAsync().await()
            // The repository lists six end points with ids 1 to 6, and reading them through the
            // DAO in between does not change that.
            assertEquals((1..6).toList(), endPoints.endPoints().map { it.id })
        }
    }
}
