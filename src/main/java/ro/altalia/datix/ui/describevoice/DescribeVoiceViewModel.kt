/*
 * Links the incident repository to the voice screen. The current incident's audio is mirrored into
 * LiveData, and recordings are written back through a coroutine.
 */
package ro.altalia.datix.ui.describevoice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import kotlinx.coroutines.launch
import ro.altalia.datix.data.models.contracts.MediaContent
import ro.altalia.datix.data.repositories.IncidentRepository
import ro.altalia.datix.ui.common.CoroutineViewModel

class DescribeVoiceViewModel(private val incidentRepository: IncidentRepository) :
    CoroutineViewModel() {
    private val _mediaContent = MediatorLiveData<MediaContent>()
    val mediaContent: LiveData<MediaContent>
        get() {
            return _mediaContent
        }

    init {
        // Incidents with no audio are skipped, so the LiveData keeps its last value. postValue
        // allows delivery from a background thread.
        _mediaContent.addSource(incidentRepository.currentIncident) {
            val audio = it.audio
            if (audio != null)
                _mediaContent.postValue(MediaContent(audio, it.timeRecorded))
        }
    }

    fun saveAudio(mediaContent: MediaContent) {
        // await suspends only this launched coroutine. saveAudio returns to the fragment at once.
        launch(coroutineContext) {
            incidentRepository.saveAudioAsync(mediaContent.audio, mediaContent.timeRecorded).await()
        }
    }
}
