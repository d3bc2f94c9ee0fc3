/*
 * Immutable HLS recording snapshot.
 */
package live.hms.video.sdk.models

import live.hms.video.sdk.peerlist.models.Hls

data class HmsHlsRecordingState(val running: Boolean?,
                                val startedAt: Long?,
                                val hlsRecordingConfig: HMSHlsRecordingConfig?
){
    /**
     * Builds the snapshot from a server Hls entry. A null entry gives all-null fields, and running
     * is taken from its enabled flag.
     */
    constructor(hls: Hls?) : this(
        running = hls?.enabled,
        startedAt = hls?.startedAt,
        hlsRecordingConfig = hls?.hlsRecordingConfig
    )
}
