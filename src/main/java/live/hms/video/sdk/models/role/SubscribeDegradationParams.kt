package live.hms.video.sdk.models.role

import com.google.gson.annotations.SerializedName

/**
 * Client-side subscribe degradation: packets lost per check above the threshold count toward
 * degrading, for the grace periods given in seconds.
 */
data class SubscribeDegradationParams(
    @SerializedName("packetLossThreshold")
    val packetLossThreshold: Int,

    @SerializedName("degradeGracePeriodSeconds")
    val degradeGracePeriodSeconds: Long,

    @SerializedName("recoverGracePeriodSeconds")
    val recoverGracePeriodSeconds: Long
) {
    /**
     * Gson leaves a missing number at 0, so params with any value not above 0 are not used.
     */
    internal fun isValid() =
        packetLossThreshold > 0 && degradeGracePeriodSeconds > 0 && recoverGracePeriodSeconds > 0
}
