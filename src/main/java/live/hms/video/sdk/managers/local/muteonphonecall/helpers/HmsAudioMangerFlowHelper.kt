/*
 * Turns audio focus changes from the HMSAudioManager into a flow of PhoneCallEvents: a transient
 * focus loss emits MUTE_ALL and regaining focus emits UNMUTE_ALL. Each change is also reported to
 * analytics. The callback is registered when collection starts and removed when the collector
 * stops.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import live.hms.video.audio.AudioChangeEvent
import live.hms.video.audio.AudioManagerFocusChangeCallbacks
import live.hms.video.audio.HMSAudioManager
import live.hms.video.events.AnalyticsEventFactory
import live.hms.video.events.AnalyticsEventsService
import live.hms.video.utils.HMSCoroutineScope

internal fun HMSAudioManager.audioFocusFlow(analyticsEventsService : AnalyticsEventsService) = callbackFlow<PhoneCallEvents> {
    val focusChangeTransformer = object : AudioManagerFocusChangeCallbacks {
        override fun onAudioFocusChange(event: AudioChangeEvent) {
            // Regaining focus unmutes, a transient loss (e.g. a phone call) mutes
            val focusOwned = when(event) {
                AudioChangeEvent.AUDIOFOCUS_GAIN -> {
                    trySendBlocking(PhoneCallEvents.UNMUTE_ALL)
                    "true"
                }
                AudioChangeEvent.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    trySendBlocking(PhoneCallEvents.MUTE_ALL)
                    "false"
                }
                else -> {
                    // Other focus changes emit no event, and only the enum name is reported as the
                    // status.
                    event.name
                }
            }
            // The queue-and-flush runs in a launched coroutine, so the focus callback returns
            // without waiting for it.
            HMSCoroutineScope.launch {
                analyticsEventsService.queue(
                    AnalyticsEventFactory.focusOwnedStatus(focusOwned)
                ).flush()
            }
        }
    }

    addAudioFocusChangeCallback(focusChangeTransformer)

    // Suspends until collection ends, then unregisters the callback so later focus changes stop
    // sending into the closed channel.
    awaitClose {
        removeAudioFocusChangeCallback(focusChangeTransformer)
    }
}
