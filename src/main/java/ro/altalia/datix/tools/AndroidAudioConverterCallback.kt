/*
 * Receives the audio converter library's load result; both success and failure handlers do
 * nothing.
 */
package ro.altalia.datix.tools

import cafe.adriel.androidaudioconverter.callback.ILoadCallback

class AndroidAudioConverterCallback : ILoadCallback {
    override fun onSuccess() {
    }

    override fun onFailure(error: Exception?) {
    }
}
