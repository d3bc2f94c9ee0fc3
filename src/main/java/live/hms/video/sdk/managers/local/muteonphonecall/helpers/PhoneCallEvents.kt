/*
 * The only two commands the audio focus flow emits are mute everything and unmute everything.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

sealed class PhoneCallEvents{
    object MUTE_ALL : PhoneCallEvents()
    object UNMUTE_ALL: PhoneCallEvents()
}
