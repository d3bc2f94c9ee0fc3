/*
 * Receive-side sample contract extending BaseSample with audio level, concealment, FEC, packet
 * counts, sample duration and jitter buffer delay; these properties carry no Gson annotations
 * here.
 */
package live.hms.video.connection.stats.clientside.model

interface SubscribeBaseSample: BaseSample {
    val audio_level_high_seconds: Long
    val audio_concealed_samples: Long
    val audio_total_samples_received: Long
    val audio_concealment_events: Long
    val fec_packets_discarded: Long
    val fec_packets_received: Long
    val total_samples_duration: Float
    val total_packets_received: Long
    val total_packets_lost: Long
    val jitter_buffer_delay: Double
}
