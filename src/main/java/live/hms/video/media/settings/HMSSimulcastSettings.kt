/*
 * Holds a bitrate and frame rate for each of the low, medium and high simulcast layers, and can
 * only be created through its Builder. The Builder collects optional per-layer Items. Its build
 * method then either fills all three layers from DefaultVideoSettings presets or requires all
 * three to have been set.
 */
package live.hms.video.media.settings

import androidx.annotation.IntRange

class HMSSimulcastSettings private constructor(
    val low: Item,
    val medium: Item,
    val high: Item,
) {

    data class Item(
        @IntRange(from = 1)
        val bitrate: Int,
        @IntRange(from = 1)
        val frameRate: Int
    )

    class Builder {
        private var low: Item? = null
        private var medium: Item? = null
        private var high: Item? = null
        fun low(low: Item): Builder {
            this.low = low
            return this
        }
        fun medium(medium: Item): Builder {
            this.medium = medium
            return this
        }
        fun high(high: Item): Builder {
            this.high = high
            return this
        }

        fun build(): HMSSimulcastSettings {
            // When no layer was set, low, medium and high take the maximum bitrate and frame rate
            // of the QVGA, VGA and SHD presets.
            return if (low == null && medium == null && high == null) {
                HMSSimulcastSettings(
                    low = Item(DefaultVideoSettings.QVGA.maxBitRate, DefaultVideoSettings.QVGA.maxFrameRate),
                    medium = Item(DefaultVideoSettings.VGA.maxBitRate, DefaultVideoSettings.VGA.maxFrameRate),
                    high = Item(DefaultVideoSettings.SHD.maxBitRate, DefaultVideoSettings.SHD.maxFrameRate),
                )
            }
            else if (low != null && medium != null && high != null) {
                // This branch is reached only when all three layers are set; setting just one or
                // two falls through to the throw below.
                HMSSimulcastSettings(low = low!!, medium = medium!!, high = high!!)
            }
            else
                throw IllegalStateException("Expected all low, medium and high settings to be defined")
        }
    }
}
