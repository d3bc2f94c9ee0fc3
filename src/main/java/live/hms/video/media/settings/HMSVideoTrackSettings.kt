/*
 * Holds immutable video capture settings (resolution, codec, maximum frame rate, maximum bitrate
 * and camera facing), which only its Builder can create. The Builder starts from 320x180, VP8, 24
 * fps, 150000 bps and the front camera, and each setter returns the same Builder so calls can be
 * chained. builder() loads an existing instance's values into a new Builder so an altered copy can
 * be built.
 */
package live.hms.video.media.settings

import androidx.annotation.IntRange
import live.hms.video.events.IAnalyticsPropertiesProvider
import live.hms.video.media.codec.HMSVideoCodec

/**
 * Contains settings regarding your video feed i.e. different bitrates, resolutions, etc.
 * The [Builder] provides a default configuration for video.
 */
class HMSVideoTrackSettings private constructor(
    val resolution: HMSVideoResolution,
    val codec: HMSVideoCodec,
    val maxFrameRate: Int,
    val maxBitRate: Int,
    val cameraFacing: CameraFacing
) : IAnalyticsPropertiesProvider {

    /**
     * HMSTrackSettings merges these pairs into its own analytics map whenever video settings are
     * present.
     */
    override fun toAnalyticsProperties(): HashMap<String, Any> {
        return hashMapOf(
            "width" to resolution.width,
            "height" to resolution.height,
            "video_bitrate" to maxBitRate,
            "framerate" to maxFrameRate,
            "video_codec" to codec
        )
    }

    enum class CameraFacing {
        FRONT, BACK
    }

    fun builder(): Builder {
        // The resolution object is passed by reference, not copied, and its width and height are
        // var, so the copy and the original share it.
        return Builder().resolution(resolution).codec(codec).maxFrameRate(maxFrameRate).maxBitrate(maxBitRate).cameraFacing(cameraFacing)
    }

    class Builder {
        private var resolution: HMSVideoResolution = HMSVideoResolution(320, 180)
        private var codec: HMSVideoCodec = HMSVideoCodec.VP8
        private var maxFrameRate: Int = 24
        private var maxBitRate: Int = 150_000
        private var cameraFacing: CameraFacing = CameraFacing.FRONT

        fun resolution(resolution: HMSVideoResolution): Builder {
            this.resolution = resolution
            return this
        }

        fun codec(codec: HMSVideoCodec): Builder {
            this.codec = codec
            return this
        }

        /**
         * IntRange is only a lint hint, and build does not check the value, so zero or a negative
         * number passes through.
         */
        fun maxFrameRate(@IntRange(from = 1) maxFrameRate: Int): Builder {
            this.maxFrameRate = maxFrameRate
            return this
        }

        fun maxBitrate(@IntRange(from = 1) maxBitRate: Int): Builder {
            this.maxBitRate = maxBitRate
            return this
        }

        fun cameraFacing(facing: CameraFacing): Builder {
            this.cameraFacing = facing
            return this
        }

        /**
         * The current values go straight to the constructor without validation, and the Builder
         * stays usable after build.
         */
        fun build(): HMSVideoTrackSettings {
            return HMSVideoTrackSettings(resolution, codec, maxFrameRate, maxBitRate, cameraFacing)
        }
    }
}
