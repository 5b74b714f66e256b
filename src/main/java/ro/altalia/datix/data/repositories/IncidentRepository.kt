/*
 * Keeps one "current" incident in the local database and sends a finished incident to the server.
 * Each save method reads the current incident from IncidentDao, or builds a new Incident if there
 * is none. It then changes one group of fields and writes the incident back, all on GlobalScope.
 * The LiveData properties map the current incident to single fields with defaults. Sending picks a
 * text or audio path: both build a common payload from the incident, and the audio path first
 * writes the recording to a temp file and converts it. The converted audio is Base64-encoded
 * before RestClient submits it.
 */
package ro.altalia.datix.data.repositories

import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import cafe.adriel.androidaudioconverter.AndroidAudioConverter
import cafe.adriel.androidaudioconverter.callback.IConvertCallback
import io.realm.RealmList
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import ro.altalia.datix.data.models.contracts.PhotoContent
import ro.altalia.datix.data.models.database.Category
import ro.altalia.datix.data.models.database.Incident
import ro.altalia.datix.data.models.database.Person
import ro.altalia.datix.data.models.database.Photo
import ro.altalia.datix.data.models.remote.IncidentPayload
import ro.altalia.datix.data.models.remote.IncidentResponse
import ro.altalia.datix.data.models.remote.TextDescription
import ro.altalia.datix.data.models.remote.VoiceDescription
import ro.altalia.datix.data.sources.database.dao.IncidentDao
import ro.altalia.datix.data.sources.remote.config.RestClient
import ro.altalia.datix.data.sources.remote.utils.Resource
import ro.altalia.datix.tools.LOCALE_AR
import ro.altalia.datix.tools.PERSON_TYPE_OTHER
import ro.altalia.datix.tools.PERSON_TYPE_PATIENT
import ro.altalia.datix.tools.PERSON_TYPE_STAFF
import ro.altalia.datix.tools.getBase64Encoded
import ro.altalia.datix.tools.toInt
import ro.altalia.datix.ui.views.convertFileInByteArray

/**
 * audioConverter is used only when an audio incident is sent.
 */
class IncidentRepository(
        private val incidentDao: IncidentDao,
        private val audioConverter: AndroidAudioConverter
) {

    /**
     * These custom getters call the DAO on every access, so each read returns a fresh result
     * rather than a stored one.
     */
    val currentIncident get() = incidentDao.getCurrentIncident()
    val currentIncidentAsync get() = incidentDao.getCurrentIncidentAsync()
    fun getCompletedIncidents() = incidentDao.getCompletedIncidents()
    fun getFailedIncidents() = incidentDao.getFailedIncidents()
    fun getAllIncidentsOrderByDate(): LiveData<List<Incident>> = incidentDao.getAllIncidentsOrderByDate()

    /**
     * Both delegate to saveDescriptionAsync, so saving text leaves any stored audio in place, and
     * saving audio leaves any stored text in place.
     */
    fun saveTextAsync(text: String) = saveDescriptionAsync(Incident.DescriptionType.TEXT, text = text)
    fun saveAudioAsync(audio: ByteArray, timeRecorded: Int) = saveDescriptionAsync(Incident.DescriptionType.AUDIO, audio = audio, timeRecorded = timeRecorded)

    /**
     * Inserts a blank Incident only when the DAO reports no current incident, so a second call
     * finds the first one and inserts nothing.
     */
    fun initialiseAsync() = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await()
        if (incident == null) {
            incidentDao.insertIncidentAsync(Incident()).await()
        }
    }

    /**
     * Transformations.map is a main-thread call, hence the switch to Dispatchers.Main; a missing
     * incident maps to an empty list.
     */
    suspend fun getPersonsForCurrentIncident(): LiveData<List<Person>> {
        return withContext(Dispatchers.Main) {
            Transformations.map(incidentDao.getCurrentIncident()) {
                it?.persons ?: listOf()
            }
        }
    }

    /**
     * The same read, change and write-back pattern used by the save methods below; with no current
     * incident, the person goes onto a new Incident.
     */
    fun addPersonToCurrentIncidentAsync(person: Person) = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await() ?: Incident()
        incident.persons.add(person)
        incidentDao.updateIncidentAsync(incident).await()
    }

    fun insertOrUpdateIncidentAsync(incident: Incident) = incidentDao.updateIncidentAsync(incident)

    /**
     * Writes nothing when there is no current incident or it has no persons; every person whose id
     * matches is removed, so duplicates go together.
     */
    fun deletePersonFromCurrentIncidentAsync(personId: String): Deferred<Unit> = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await()
        incident?.let {
            incident.persons?.takeIf {
                incident.persons.isNotEmpty()
            }?.apply {
                incident.persons.removeAll { person -> person.id == personId }
                incidentDao.updateIncidentAsync(incident).await()
            }
        }
    }

    /**
     * True only when a current incident exists and has at least one person.
     */
    fun hasDataAsync() = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await()
        incident?.persons?.isNotEmpty() ?: false
    }

    /**
     * Passing null clears the stored category.
     */
    fun saveCategoryAsync(category: Category?) = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await() ?: Incident()
        incident.category = category
        incidentDao.updateIncidentAsync(incident).await()
    }

    /**
     * Emits null both when there is no incident and when no category has been chosen.
     */
    val currentCategory get() = Transformations.map(incidentDao.getCurrentIncident()) {
        it?.category
    }

    /**
     * Date, harm score and location are stored together in a single write.
     */
    fun saveDetailsAsync(dateTime: Date, harmScore: Int, location: String) = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await() ?: Incident()
        incident.harmScore = harmScore
        incident.dateTime = dateTime
        incident.location = location
        incidentDao.updateIncidentAsync(incident).await()
    }

    val harmScore get() = Transformations.map(incidentDao.getCurrentIncident()) {
        it?.harmScore ?: 0
    }

    val location get() = Transformations.map(incidentDao.getCurrentIncident()) {
        it?.location ?: ""
    }

    /**
     * With no stored date, the mapping falls back to the time at which each value is mapped, not a
     * fixed time.
     */
    val dateAndTime get() = Transformations.map(incidentDao.getCurrentIncident()) {
        it?.dateTime ?: Calendar.getInstance().time
    }

    val photos get() = Transformations.map(incidentDao.getCurrentIncident()) {
        it?.photos ?: listOf()
    }

    /**
     * Replaces the whole photo list, so an empty list removes all photos; each bitmap is stored
     * Base64-encoded along with its description.
     */
    fun updatePhotosAsync(list: ArrayList<PhotoContent>) = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await() ?: Incident()
        incident.photos.clear()
        incident.photos.addAll(list.map { Photo(it.bitmap.getBase64Encoded(), it.description) })
        incidentDao.updateIncidentAsync(incident).await()
    }

    fun saveAnonymouslyAsync(anonymously: Boolean) = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await() ?: Incident()
        incident.anonymously = anonymously
        incidentDao.updateIncidentAsync(incident).await()
    }

    /**
     * Sets only the type, leaving stored text and audio unchanged.
     */
    fun saveTypeAsync(type: Incident.DescriptionType) = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await() ?: Incident()
        incident.descriptionType = type
        incidentDao.updateIncidentAsync(incident).await()
    }

    /**
     * Null arguments keep the stored values; for example, saveTextAsync("x") sets the type to TEXT
     * and the text to "x", but leaves audio and timeRecorded as they were.
     */
    private fun saveDescriptionAsync(descriptionType: Incident.DescriptionType,
                                     text: String? = null,
                                     audio: ByteArray? = null,
                                     timeRecorded: Int? = null) = GlobalScope.async {
        val incident = incidentDao.getCurrentIncidentAsync().await() ?: Incident()
        incident.descriptionType = descriptionType
        text?.let { incident.text = text }
        audio?.let { incident.audio = audio }
        timeRecorded?.let { incident.timeRecorded = timeRecorded }
        incidentDao.updateIncidentAsync(incident).await()
    }

    /**
     * Resets the incident to a blank IN_PROGRESS state while keeping its id; an unknown id writes
     * nothing.
     */
    fun refreshIncidentAsync(incidentId: String): Deferred<Unit> = GlobalScope.async {
        incidentDao.getIncidentByIdAsync(incidentId).await()?.apply {
            status = Incident.Status.IN_PROGRESS
            persons = RealmList()
            category = null
            harmScore = 0
            location = null
            dateTime = null
            descriptionType = Incident.DescriptionType.UNKNOWN
            audio = null
            text = null
            photos = RealmList()
            anonymously = false

            incidentDao.updateIncidentAsync(this).await()
        }
    }

    fun deleteAllData() = incidentDao.deleteAllData()

    /**
     * Looks up the current incident and resets it by id; with no current incident, nothing
     * happens.
     */
    fun clearCurrentIncidentAsync(): Deferred<Unit> = GlobalScope.async {
        currentIncidentAsync.await()?.let { refreshIncidentAsync(it.id).await() }
    }

    /**
     * Only AUDIO takes the audio path; TEXT and UNKNOWN both send the text description.
     */
    fun sendIncidentAsync(baseUrl: String, token: String, incident: Incident, language: String): Deferred<Resource<IncidentResponse>> {
        return if (incident.descriptionType == Incident.DescriptionType.AUDIO) {
            sendAudioIncidentAsync(baseUrl, token, incident, language)
        } else {
            sendTextIncidentAsync(baseUrl, token, incident, language)
        }
    }

    /**
     * The returned Deferred is completed later from the converter callback, not by this method, so
     * callers must await it.
     */
    private fun sendAudioIncidentAsync(url: String, token: String, currentIncident: Incident, language: String): Deferred<Resource<IncidentResponse>> {
        val deferred = CompletableDeferred<Resource<IncidentResponse>>()
        val sendingUrl = getSendingUrl(url)
        val payload = IncidentPayload<VoiceDescription>()
        createBasePayload(payload = payload, language = language, currentIncident = currentIncident)
        val audio = currentIncident.audio
        val filename = getFilename()

        val callback = object : IConvertCallback {
            override fun onSuccess(convertedFile: File?) {
                deleteTempFile()
                convertedFile?.let {
                    // Base64.DEFAULT wraps lines every 76 characters, so the newlines are stripped
                    // to give one continuous string.
                    val fileAsBase64 = Base64.encodeToString(convertFileInByteArray(convertedFile), Base64.DEFAULT)
                    payload.description = VoiceDescription(fileAsBase64.replace("\n", ""))
                    // The callback cannot suspend, so the submission runs in a new coroutine and
                    // passes its result on to the returned Deferred.
                    GlobalScope.async {
                        deferred.complete(submitAudioIncidentAsync(sendingUrl, token, payload).await())
                    }
                }
                // The converted file is deleted once its bytes have been read into the payload.
                convertedFile?.delete()
            }

            // Awaiting callers receive this exception, with the converter's message embedded.
            override fun onFailure(error: Exception?) {
                deleteTempFile()
                deferred.completeExceptionally(Exception("Thrown from incident repository: ${error?.message}"))
            }
        }

        // The bytes must be on disk before convert() runs, because the converter reads from this
        // path.
        writeToFile(audio, filename)

        audioConverter.setFile(File(filename))
                .setCallback(callback)
                .convert()

        return deferred
    }

    /**
     * Errors, including a null array, are only printed, and the file is closed either way. The
     * caller goes on to convert whatever is at the path.
     */
    private fun writeToFile(data: ByteArray?, fileName: String) {
        try {
            FileOutputStream(fileName).use { out ->
                out.write(data)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Rebuilds the path from getFilename, which is how it finds the file that writeToFile created.
     */
    private fun deleteTempFile() {
        File(getFilename()).delete()
    }

    /**
     * Returns the same path on every call, creating the folder first if it does not exist.
     */
    private fun getFilename(): String {
        val filepath = File(System.getProperty("java.io.tmpdir"))

        // Temporary recording goes into the "AudioRecorder" folder in the app's private cache directory.
        val file = File(filepath.path, "AudioRecorder")

        if (!file.exists()) {
            file.mkdirs()
        }

        return file.absolutePath + "/" + "audioFlacFile" + ".wav"
    }

    /**
     * Unlike the audio path, no conversion happens here, so the network Deferred is returned
     * unchanged.
     */
    private fun sendTextIncidentAsync(url: String, token: String, incident: Incident, language: String): Deferred<Resource<IncidentResponse>> {
        val sendingUrl = getSendingUrl(url)
        val payload = IncidentPayload<TextDescription>()
        createBasePayload(payload, incident, language)
        payload.description = TextDescription(text = incident.text)
        return submitTextIncidentAsync(sendingUrl, token, payload)
    }

    private fun getSendingUrl(baseUrl: String): String {
        return when (baseUrl.endsWith("/")) {
            true -> "${baseUrl}capture/api/incidents/mobile/sawtak/v1"
            false -> "${baseUrl}/capture/api/incidents/mobile/sawtak/v1"
        }
    }

    /**
     * Fills the fields shared by text and audio payloads; the caller sets the description
     * afterwards.
     */
    private fun createBasePayload(payload: IncidentPayload<*>, currentIncident: Incident, language: String) {
        // A fixed locale keeps the formatted date the same whatever the device locale is.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
        Log.d("CHECK_LAN_REP",language)
        // Person type codes are replaced by names in place on the incident's own Person objects.
        // The codes are the same in every language. Once a code is replaced, a later call finds
        // no code to map and leaves the name unchanged.
        for (person in currentIncident.persons) {
            if (language == LOCALE_AR) {
                if (person.personType == "0") {
                    person.personType = PERSON_TYPE_PATIENT
                } else if (person.personType == "1") {
                    person.personType = PERSON_TYPE_STAFF
                } else if (person.personType == "2"){
                    person.personType = PERSON_TYPE_OTHER
                }
            } else {
                if (person.personType == "0") {
                    person.personType = PERSON_TYPE_PATIENT
                } else if (person.personType == "1") {
                    person.personType = PERSON_TYPE_STAFF
                } else if (person.personType == "2") {
                    person.personType = PERSON_TYPE_OTHER
                }
            }

        }
        // Contacts are the incident's own person list, including the type names written by the
        // loop above.
        payload.contacts = currentIncident.persons
        payload.category = currentIncident.category?.category
        payload.severity = currentIncident.getHarmScoreAsString()
        payload.location = currentIncident.location
        payload.language = language
        // A missing date leaves the payload datetime null rather than formatting a default.
        payload.datetime = currentIncident.dateTime?.let { dateTime -> dateFormat.format(dateTime) }
        payload.photoList = currentIncident.photos
        payload.anonymously = currentIncident.anonymously.toInt()
    }

    /**
     * Both submit helpers pass the full URL and the token straight through to the API service.
     */
    private fun submitTextIncidentAsync(url: String, token: String, incidentPayload: IncidentPayload<TextDescription>): Deferred<Resource<IncidentResponse>> {
        return RestClient.apiService.sendTextIncidentAsync(url, token, incidentPayload)
    }

    private fun submitAudioIncidentAsync(url: String, token: String, incidentPayload: IncidentPayload<VoiceDescription>): Deferred<Resource<IncidentResponse>> {
        return RestClient.apiService.sendAudioIncidentAsync(url, token, incidentPayload)
    }

}
