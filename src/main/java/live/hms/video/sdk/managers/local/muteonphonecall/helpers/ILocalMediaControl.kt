/*
 * Switches and reads the local audio and video state, and both getters are nullable.
 */
package live.hms.video.sdk.managers.local.muteonphonecall.helpers

interface ILocalMediaControl {
    fun setLocalAudioEnabled(enabled: Boolean)
    fun setLocalVideoEnabled(enabled:Boolean)
    fun isLocalAudioEnabled() : Boolean?
    fun isLocalVideoEnabled() : Boolean?
}
