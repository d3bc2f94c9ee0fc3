/*
 * Preset video track settings, from 320x180 at 150 kbps up to 2560x1440 at 8 Mbps. Each preset is
 * built once through HMSVideoTrackSettings.Builder with only the resolution and the maximum
 * bitrate set, so every other field keeps the builder default.
 */
package live.hms.video.media.settings

object DefaultVideoSettings {
    val QVGA = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(320, 180))
        .maxBitrate(150_000).build()

    val VGA = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(640, 360))
        .maxBitrate(500_000).build()

    /**
     * 1200_000 is 1.2 Mbps; where the underscore sits does not change the value.
     */
    val SHD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(960, 540))
        .maxBitrate(1200_000).build()

    val HD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(1280, 720))
        .maxBitrate(2_500_000).build()

    val FHD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(1920, 1080))
        .maxBitrate(4_000_000).build()

    val QHD = HMSVideoTrackSettings.Builder()
        .resolution(HMSVideoResolution(2560, 1440))
        .maxBitrate(8_000_000).build()
}
