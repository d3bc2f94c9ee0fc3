/*
 * Callback for a track's add or remove, keyed by track id.
 */
package live.hms.video.sdk.managers.local.muteonphonecall

interface TrackStatus {
    suspend fun trackStatusChanged(trackId: String, added: Boolean)
}
