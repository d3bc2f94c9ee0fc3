/*
 * Transcription permissions whose mode, admin and read flags only module code can set.
 */
package live.hms.video.sdk.models.role

import live.hms.video.sdk.models.TranscriptionsMode

class HMSTranscriptionPermissions {
    var mode: TranscriptionsMode? = null
        internal set
    var admin: Boolean = false
        internal set
    var read: Boolean = false
        internal set
}
