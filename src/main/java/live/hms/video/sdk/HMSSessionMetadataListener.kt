package live.hms.video.sdk

import com.google.gson.JsonElement

/**
 * The metadata may arrive as null, so listeners must handle a session with none set.
 */
interface HMSSessionMetadataListener : IErrorListener {

    /**
     * Will be called after session-metadata is fetched
     * @param sessionMetadata the metadata of the session as JsonElement
     */
    fun onSuccess(
        sessionMetadata: JsonElement?
    )
}
