/*
 * Holds a track's expected and current layers as read from JSON through Gson's SerializedName
 * keys, and exposes both as HMSSimulcastLayer values.
 */
package live.hms.video.sdk.models

import com.google.gson.annotations.SerializedName
import live.hms.video.media.settings.HMSSimulcastLayer

data class TrackForLayerUpdate(
    @SerializedName("expected_layer")
    val expectedLayer: Layer,
    @SerializedName("current_layer")
    val currentLayer: Layer,
    @SerializedName("track_id")
    val trackId: String
) {
    val expectedSimulcastLayer
        get() = getSimulcastLayer(expectedLayer)
    val currentSimulcastLayer
        get() = getSimulcastLayer(currentLayer)

    /**
     * Maps by matching name, so Layer.medium gives MEDIUM; as a when expression it must cover
     * every Layer case to compile.
     */
    private fun getSimulcastLayer(layer: Layer) = when(layer) {
        Layer.none -> HMSSimulcastLayer.NONE
        Layer.low -> HMSSimulcastLayer.LOW
        Layer.medium -> HMSSimulcastLayer.MEDIUM
        Layer.high -> HMSSimulcastLayer.HIGH
    }
}
