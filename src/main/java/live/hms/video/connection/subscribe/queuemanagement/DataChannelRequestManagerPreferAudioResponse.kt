/*
 * Waits for the reply to a prefer-audio request, then parses it into a PreferStateResponse on
 * success or throws PreferLayerFailed when the reply carries an error key.
 */
package live.hms.video.connection.subscribe.queuemanagement

import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.media.streams.models.PreferStateResponse
import live.hms.video.media.streams.models.PreferStateResponseError
import live.hms.video.utils.GsonUtils

internal class DataChannelRequestManagerPreferAudioResponse(
        private val deferredResponse: CompletableDeferred<JsonObject>
) {

    suspend fun await():PreferStateResponse {
        // Suspends until another part of the code completes the deferred. If it was completed
        // exceptionally, that exception is rethrown here.
        val responseJson = deferredResponse.await()

        if (responseJson.has("result")) {
            return  GsonUtils.gson.fromJson(responseJson, PreferStateResponse::class.java)
        } else if (responseJson.has("error")) {
            // The whole reply object, not just its error member, is handed to Gson for the error
            // model.
            val error = GsonUtils
                    .gson
                    .fromJson(responseJson,PreferStateResponseError::class.java)
            throw ErrorFactory.TracksErrors.PreferLayerFailed(error)
        } else {
            throw ErrorFactory.TracksErrors.PreferLayerFailedUnknownError()
        }

    }

}
