package live.hms.video.sdk.models

/**
 * Transcription status for one mode, with fields written only from inside the SDK.
 */
class Transcriptions {
    /**
     * This is the error received when audio failed to start for a transcription mode
     */
    var error: OnTranscriptionError? = null
        internal set

    /**
     * contains the epoch time when transcription was reported as STARTED
     */
    var startedAt: Long? = null
        internal set

    /**
     * contains the epoch time when the transcription was turned OFF by the user
     */
    var stoppedAt: Long? = null
        internal set

    /**
     * This contains the epoch time when this update was reported
     */
    var updatedAt : Long? = null
        internal set

    /**
     * The epoch time when this transcription was initialised
     */
    var initialisedAt : Long?= null
        internal set

    /**
     * This is the current state of the transcription Type
     */
    var state: TranscriptionState? = null
        internal set

    /**
     * This is the transcription type for which transcription was started
     */
    var mode: TranscriptionsMode? = null
        internal set

    internal var _peerId: String? = null

    /**
     * Every field is overwritten, including with nulls, so an update with an empty field clears
     * the earlier value.
     */
    internal fun update(update: Transcriptions) {
        this.error = update.error
        this.startedAt = update.startedAt
        this.stoppedAt = update.stoppedAt
        this.updatedAt = update.updatedAt
        this.initialisedAt = update.initialisedAt
        this.state = update.state
        this.mode = update.mode
        this._peerId = update._peerId
    }

    /**
     * Copies a server notification field for field; the peer id becomes null when the notification
     * carries no peer.
     */
    internal fun update(update: HMSNotifications.OnTranscriptionUpdate) {
        this.error = update.error
        this.startedAt = update.startedAt
        this.stoppedAt = update.stoppedAt
        this.updatedAt = update.updatedAt
        this.initialisedAt = update.initialisedAt
        this.state = update.state
        this.mode = update.mode
        this._peerId = update.peer?.peerId
    }

}
