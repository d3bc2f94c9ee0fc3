/*
 * Waits on a CompletableDeferred for a JSON reply and either returns it parsed by Gson or throws a
 * prefer-layer error, chosen by which top-level key the reply has.
 */
package live.hms.video.connection.subscribe.queuemanagement

import com.google.gson.JsonObject
import kotlinx.coroutines.CompletableDeferred
import live.hms.video.error.ErrorFactory
import live.hms.video.media.streams.models.PreferStateResponseError
import live.hms.video.utils.GsonUtils

internal class DataChannelRequestManagerCallResponse(
        private val deferredResponse: CompletableDeferred<JsonObject>
) {

    suspend fun await():Any {
        val responseJson = deferredResponse.await()

        // The result key is checked first, so a reply holding both keys counts as success. A reply
        // holding neither key, such as an empty object, throws the unknown error.
        if (responseJson.has("result")) {
            return GsonUtils.gson.fromJson(responseJson, Any::class.java)
        } else if (responseJson.has("error")) {
            val error = GsonUtils
                    .gson
                    .fromJson(responseJson,PreferStateResponseError::class.java)
            throw ErrorFactory.TracksErrors.PreferLayerFailed(error)
        } else {
            throw ErrorFactory.TracksErrors.PreferLayerFailedUnknownError()
        }

    }

}
