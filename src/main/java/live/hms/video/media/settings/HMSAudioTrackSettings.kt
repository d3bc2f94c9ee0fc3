/*
 * Holds audio track settings that cannot be changed after creation and can only be made through
 * the nested Builder, because the constructor is private. The Builder starts from its defaults.
 * Calling builder() on an existing instance returns a Builder preloaded with that instance's
 * values, so a caller can copy the settings and change one field. Only the bitrate and the codec
 * are reported as analytics properties.
 */
package live.hms.video.media.settings

import androidx.annotation.FloatRange
import androidx.annotation.IntRange
import live.hms.video.events.IAnalyticsPropertiesProvider
import live.hms.video.media.codec.HMSAudioCodec

class HMSAudioTrackSettings private constructor(
    val volume: Double,
    val maxBitrate: Int,
    val codec: HMSAudioCodec,
    val  useHardwareAcousticEchoCanceler : Boolean,
    /** Turns noise cancellation on when the peer joins, where it is available. */
    val enableNoiseCancellation: Boolean
) : IAnalyticsPropertiesProvider {

  /**
   * The codec goes into the map as the enum value, not as its serialised name.
   */
  override fun toAnalyticsProperties(): HashMap<String, Any> = hashMapOf(
      "audio_bitrate" to maxBitrate,
      "audio_codec" to codec
  )

  fun builder() = Builder()
      .volume(volume)
      .maxBitrate(maxBitrate)
      .codec(codec)
      .setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler)
      .enableNoiseCancellation(enableNoiseCancellation)

  class Builder {
    private var volume: Double = 1.0
    private var maxBitRate = 32000
    private var codec = HMSAudioCodec.OPUS
    private var useHardwareAcousticEchoCanceler : Boolean = true
    private var enableNoiseCancellation = false


    // The FloatRange and IntRange annotations are only lint hints; nothing here rejects
    // out-of-range values at run time.
    fun volume(@FloatRange(from = 0.0, to = 1.0) volume: Double) = apply {
      this.volume = volume
    }

    fun maxBitrate(@IntRange(from = 1) maxBitRate: Int) = apply {
      this.maxBitRate = maxBitRate
    }

    fun codec(codec: HMSAudioCodec) = apply {
      this.codec = codec
    }
    fun setUseHardwareAcousticEchoCanceler(useHardwareAcousticEchoCanceler :Boolean)= apply {
      this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler
    }

    fun enableNoiseCancellation(enableNoiseCancellation: Boolean) = apply {
      this.enableNoiseCancellation = enableNoiseCancellation
    }

    // The argument order must match the order of the private constructor's parameters.
    fun build() = HMSAudioTrackSettings(volume, maxBitRate, codec, useHardwareAcousticEchoCanceler, enableNoiseCancellation)
  }
}
