package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * The transcription state depicts various states of Transcription
 * these states will be notified using onTranscription API
 */
enum class TranscriptionState {
    /**
     * The state at which the request has been accepted by the server and is being initialised
     */
    @SerializedName("started")
    STARTED,

    /**
     * the final state for a transcription
     */
    @SerializedName("stopped")
    STOPPED,

    /**
     * This is the state where the transcription pipeline has startup successfully
     * and is listening to the audio under the given mode of transcription
     */
    @SerializedName("initialised")
    INITIALIZED,

    /**
     * This is the generated for error in transcription startup
     * incoming state will share the description of the error
     */
    @SerializedName("failed")
    FAILED
}
