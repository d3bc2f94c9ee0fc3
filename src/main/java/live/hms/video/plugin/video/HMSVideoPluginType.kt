package live.hms.video.plugin.video

/**
 * TRANSFORM : Transforms Video frames going to WebRTC pipeline.
 *
 * ANALYZE : Only listens to Video frames coming into WebRTC Pipeline
 */
enum class HMSVideoPluginType {
    /**
     * Its output replaces the frames sent on to the pipeline.
     */
    TRANSFORM,
    /**
     * Reads frames but does not alter them.
     */
    ANALYZE
}
