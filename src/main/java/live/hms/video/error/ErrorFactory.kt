/*
 * Each function returns a new HMSException and does not throw it, so the caller decides whether to
 * throw it or pass it to a listener. Every error gets a fixed code and name, the action's name as
 * its action string, a short message and a description. isTerminal stays true unless a function
 * sets it.
 */
package live.hms.video.error

import live.hms.video.audio.BluetoothErrorType
import live.hms.video.media.streams.models.PreferStateResponseError

/**
 * Builds every [HMSException]. Codes are numbered per kind:
 * 1xxx WebSocket connection, 2xxx API and init requests, 3xxx tracks and devices, 4xxx WebRTC,
 * 6xxx generic, 7xxx media plugins, 8xxx WebSocket methods. HTTP errors carry the HTTP status and
 * server errors the server's own code, so 5xx and 429 stay free for them: the transport retries
 * on those and on 1003 (connection lost) and 2003 (endpoint unreachable).
 */
object ErrorFactory {

    /**
     * The constant's name becomes HMSException.action, and through toAnalyticsProperties the
     * reported "action" value. Renaming a constant changes what analytics receives.
     */
    enum class Action {
        NONE,
        INIT,
        JOIN,
        PUBLISH,
        SUBSCRIBE,
        TRACK,
        POLL,
        WHITEBOARD,
        DIAGNOSTICS,
        GET_LAYOUT_CONFIG
    }

    object WebSocketConnectionErrors {
        /**
         * The cause is kept as the exception's cause, so the underlying failure's stack trace
         * stays with it.
         */
        fun WebSocketConnectionLost(action: Action, description: String, cause: Throwable? = null) =
            HMSException(1003, "WebSocketConnectionLost", action.name, "Network connection lost", description, cause)
    }

    object APIErrors {
        fun EndpointUnreachable(action: Action, description: String, cause: Throwable? = null) =
            HMSException(2003, "EndpointUnreachable", action.name, "Endpoint is not reachable", description, cause)

        /**
         * The HTTP status is the code itself. For example, a 404 response gives code 404 and the
         * message "HTTP error 404".
         */
        fun HTTPError(errorCode: Int, action: Action, description: String) =
            HMSException(errorCode, "HTTPError", action.name, "HTTP error $errorCode", description)
    }

    object InitAPIErrors {
        /**
         * textDetails becomes params and is merged into the analytics properties.
         * toAnalyticsProperties writes the fixed keys after params, so a textDetails key such as
         * "error_code" is overwritten by the real code.
         */
        fun HTTPError(
            errorCode: Int,
            action: Action,
            description: String,
            cause: Throwable? = null,
            textDetails: HashMap<String, Any> = HashMap()
        ) = HMSException(errorCode, "HTTPError", action.name, "HTTP error $errorCode", description, cause, params = textDetails)
    }

    object TracksErrors {
        /**
         * missingDevice fills the message; for example, "camera" gives "Cannot access camera".
         * isTerminal false lets a caller report the failure as one the SDK has not given up on.
         */
        fun CantAccessCaptureDevice(action: Action, missingDevice: String, details: String, isTerminal: Boolean = true) =
            HMSException(3001, "CantAccessCaptureDevice", action.name, "Cannot access $missingDevice", details, isTerminal = isTerminal)

        fun NothingToReturn(action: Action) =
            HMSException(3002, "NothingToReturn", action.name, "Nothing to return", "Both audio and video settings are missing")

        fun InvalidVideoSettings(action: Action) =
            HMSException(3003, "InvalidVideoSettings", action.name, "Invalid video settings", "Simulcast needs video settings")

        fun CodecChangeNotPermitted(action: Action, description: String) =
            HMSException(3004, "CodecChangeNotPermitted", action.name, "Codec change not permitted", description)

        fun GenericTrack(action: Action, description: String, isTerminal: Boolean = true) =
            HMSException(3005, "GenericTrack", action.name, "Track error", description, isTerminal = isTerminal)

        /**
         * The response's fields are formatted into the description. For example, code 400, message
         * "bad" and data null give "code=400 message=bad data=null".
         */
        internal fun PreferLayerFailed(error: PreferStateResponseError) =
            HMSException(
                3006, "PreferLayerFailed", Action.TRACK.name, "Prefer layer failed",
                "code=${error.code} message=${error.message} data=${error.data}"
            )

        fun PreferLayerFailedUnknownError() =
            HMSException(3007, "PreferLayerFailedUnknownError", Action.TRACK.name, "Prefer layer failed", "Unknown error")

        fun PreferLayerTimeoutError() =
            HMSException(3008, "PreferLayerTimeoutError", Action.TRACK.name, "Prefer layer timed out", "No response in time")
    }

    /**
     * Sits outside the nested objects. The description falls back to a fixed text when cause is
     * null or has no message.
     */
    fun ImageCaptureException(cause: Throwable?) =
        HMSException(
            3009, "ImageCaptureException", Action.TRACK.name, "Image capture failed",
            cause?.message ?: "Image capture failed", cause
        )

    /**
     * A Bluetooth problem leaves the call running, so it is not terminal.
     */
    fun BluetoothError(error: BluetoothErrorType) =
        HMSException(3010, "BluetoothError", Action.TRACK.name, "Bluetooth error", error.toString(), isTerminal = false)

    object WebrtcErrors {
        // The description repeats the action; for example, PUBLISH gives "ICE connection failed
        // for PUBLISH".
        fun ICEFailure(action: Action) =
            HMSException(4001, "ICEFailure", action.name, "ICE connection failed", "ICE connection failed for ${action.name}")
    }

    object GenericErrors {
        /**
         * The one message text serves as both the message and the description.
         */
        fun Unknown(action: Action, message: String, error: Throwable? = null) =
            HMSException(6000, "Unknown", action.name, message, message, error)

        fun NotConnected(action: Action, description: String) =
            HMSException(6001, "NotConnected", action.name, "Not connected", description)

        /**
         * The raw JSON text is kept in params under "json", so it reaches the analytics
         * properties.
         */
        fun JsonParsingFailed(action: Action, json: String, description: String, cause: Throwable? = null) =
            HMSException(
                6002, "JsonParsingFailed", action.name, "JSON parsing failed", description, cause,
                params = hashMapOf("json" to json)
            )

        /**
         * A Kotlin default argument is evaluated on each call, so each error gets its own empty
         * map.
         */
        fun TrackMetadataMissing(action: Action, description: String, params: HashMap<String, Any> = HashMap()) =
            HMSException(6003, "TrackMetadataMissing", action.name, "Track metadata missing", description, params = params)

        fun PeerMetadataMissing(action: Action, description: String, params: HashMap<String, Any> = HashMap()) =
            HMSException(6004, "PeerMetadataMissing", action.name, "Peer metadata missing", description, params = params)

        fun RTCTrackMissing(action: Action, description: String, params: HashMap<String, Any> = HashMap()) =
            HMSException(6005, "RTCTrackMissing", action.name, "RTC track missing", description, params = params)

        fun PollNotFound() =
            HMSException(6006, "PollNotFound", Action.POLL.name, "Poll not found", "Poll not found")
    }

    object MediaPluginErrors {
        /**
         * These take HMSAction, not Action, so the action string is an HMSAction name such as
         * "VIDEO_PLUGINS".
         */
        fun InitFailed(action: HMSAction, description: String) =
            HMSException(7001, "InitFailed", action.name, "Plugin init failed", description)

        fun ProcessingFailed(action: HMSAction, description: String) =
            HMSException(7002, "ProcessingFailed", action.name, "Plugin processing failed", description)

        fun AddAlreadyInProgress(action: HMSAction, description: String) =
            HMSException(7003, "AddAlreadyInProgress", action.name, "Plugin add in progress", description)

        fun PlatformNotSupported(action: HMSAction, description: String) =
            HMSException(7004, "PlatformNotSupported", action.name, "Platform not supported", description)
    }

    object WebsocketMethodErrors {
        /**
         * errorCode is the server's own code, and the description doubles as the message.
         */
        fun ServerErrors(errorCode: Int, action: Action, description: String) =
            HMSException(errorCode, "ServerErrors", action.name, description, description)

        fun AlreadyJoined(action: Action, description: String) =
            HMSException(8001, "AlreadyJoined", action.name, "Already joined", description)
    }
}
