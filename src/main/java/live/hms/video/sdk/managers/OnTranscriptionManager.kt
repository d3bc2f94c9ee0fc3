/*
 * Turns a transcription broadcast from signal into HmsTranscripts and hands it straight to the
 * onTranscript callback instead of returning SDK updates.
 */
package live.hms.video.sdk.managers

import live.hms.video.sdk.SDKStore
import live.hms.video.sdk.models.HMSNotifications.OnBroadcast
import live.hms.video.sdk.models.SDKUpdate
import live.hms.video.sdk.transcripts.HmsTranscripts
import live.hms.video.utils.GsonUtils

/**
 * Decodes the Transcription received from signal and reports that to the client
 */
internal class OnTranscriptionManager(override val store: SDKStore, val onTranscript: (HmsTranscripts) -> Unit) : IManager<OnBroadcast> {

    override fun manage(params: OnBroadcast): List<SDKUpdate> {

        // The broadcast's message text is JSON, parsed with the shared Gson instance.
        val hmsTranscriptions = GsonUtils.gson.fromJson(params.info.message, HmsTranscripts::class.java)

        // Each transcript gets the store reference before the callback sees it.
        hmsTranscriptions.transcripts.onEach { hmsTranscript ->
            hmsTranscript.store = store
        }

        onTranscript(hmsTranscriptions)

        // Empty list, since the result goes out only through onTranscript.
        return listOf()
    }

}
