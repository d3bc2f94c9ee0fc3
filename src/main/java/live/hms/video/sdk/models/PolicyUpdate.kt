/*
 * Two policy changes, publishing and unpublishing tracks, each a singleton case.
 */
package live.hms.video.sdk.models

sealed class PolicyUpdate {
    object PublishTracks : PolicyUpdate()
    object UnpublishTracks : PolicyUpdate()
}
