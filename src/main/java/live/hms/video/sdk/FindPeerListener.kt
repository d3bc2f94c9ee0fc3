package live.hms.video.sdk

import live.hms.video.sdk.models.FindPeerResponse

/**
 * Delivers the outcome of a peer search; failures go through the inherited error callback.
 */
interface FindPeerListener : IErrorListener {

    /**
     * Will be called when find peer API is called
     * @param result result of the operation
     */
    fun onResult(
        result: FindPeerResponse
    )

}
