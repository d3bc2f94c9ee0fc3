/*
 * Holds one subscribe-side audio stats sample for Gson. Every SerializedName key here is the same
 * as its property name.
 */
package live.hms.video.connection.stats.clientside.model

import com.google.gson.annotations.SerializedName

/**
 * All eleven properties override SubscribeBaseSample members. Counts are Long,
 * total_samples_duration is a Float and jitter_buffer_delay is a Double. As a data class, equality
 * and copy cover all eleven.
 */
data class AudioSamplesSubscribe(
    @SerializedName("timestamp")
    override val timestamp: Long,

    @SerializedName("audio_level_high_seconds")
    override val audio_level_high_seconds: Long,

    @SerializedName("audio_concealed_samples")
    override val audio_concealed_samples: Long,

    @SerializedName("audio_total_samples_received")
    override val audio_total_samples_received: Long,

    @SerializedName("audio_concealment_events")
    override val audio_concealment_events: Long,

    @SerializedName("fec_packets_discarded")
    override val fec_packets_discarded: Long,

    @SerializedName("fec_packets_received")
    override val fec_packets_received: Long,

    @SerializedName("total_samples_duration")
    override val total_samples_duration: Float,

    @SerializedName("total_packets_received")
    override val total_packets_received: Long,

    @SerializedName("total_packets_lost")
    override val total_packets_lost: Long,

    @SerializedName("jitter_buffer_delay")
    override val jitter_buffer_delay: Double,

    ) : SubscribeBaseSample
