package live.hms.video.sdk

import live.hms.video.media.tracks.HMSTrack

/**
 * A type that represents a listener for previewing a role.
 */
interface RolePreviewListener: IErrorListener, RequestPermissionInterface {

    /**
     * In case you want to handle the tracks received in `preview`.
     *
     * _Example :_
     *
     * ```
     * object : RolePreviewListener{
     *      ...
     *      fun onTracks(localTracks: Array<HMSTrack>) {
     *          updateViewWithTracksReceived(localTracks);
     *      }
     * }
     * ```
     *
     * @param localTracks The tracks received from your local session.
     */
    fun onTracks(localTracks: Array<HMSTrack>)
}
