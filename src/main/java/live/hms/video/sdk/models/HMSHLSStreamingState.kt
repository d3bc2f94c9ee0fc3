/*
 * Reports whether HLS streaming runs and its variants, which may be null.
 */
package live.hms.video.sdk.models

data class HMSHLSStreamingState(
    val running: Boolean,
    val variants: ArrayList<HMSHLSVariant>?
)
