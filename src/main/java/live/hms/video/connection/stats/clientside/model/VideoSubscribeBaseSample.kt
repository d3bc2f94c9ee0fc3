package live.hms.video.connection.stats.clientside.model

/**
 * Metrics for received video. Rates are per-second averages as Float; counts and pixel sizes are
 * Int.
 */
interface VideoSubscribeBaseSample: BaseSample {
    /**
     * Received, dropped and decoded rates share one unit, so they can be compared directly.
     */
    val avg_frames_received_per_sec: Float

    val avg_frames_dropped_per_sec: Float

   val  avg_frames_decoded_per_sec :  Float

    /**
     * Total no of picture loss indications
     */
    val   total_pli_count: Int

    /**
    total_nack_count counter
     */
    val   total_nack_count: Int


    /**
     * difference between audio and video
     */
    val avg_av_sync_ms: Int

    /**
    frame width="px"
     */
    val frame_width: Int


    /**
    frame height="px"
     */
    val frame_height: Int

    /**
    sub only
     */
    val pause_count: Int

    /**
     * pause_duration_seconds counter
     */
    val pause_duration_seconds: Float

    /**
    freeze_count counter
     */
    val freeze_count: Int


    /**
    freeze_duration_seconds counter
     */
    val freeze_duration_seconds: Float


    /**
     * Average jitter buffer delay.
     */
    val avg_jitter_buffer_delay: Float
}
