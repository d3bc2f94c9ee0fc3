/*
 * Gson-mapped publish analytics report that pairs a sequence number, window length, join time and
 * battery level with per-track video and audio analytics lists.
 */
package live.hms.video.connection.stats.clientside.model

import com.google.gson.annotations.SerializedName

/**
 * In Kotlin calls, video may be left out and then defaults to an empty list; every other field
 * must be passed.
 */
data class PublishAnalyticPayload (
    @SerializedName("sequence_num")
            val sequenceNumber: Int,
    @SerializedName("max_window_sec")
            val maxWindowSecond: Int,
    @SerializedName("joined_at")
            val joined_at: Long,
    @SerializedName("video")
            val video: List<VideoAnalytics> = emptyList(),
    @SerializedName("audio")
            val audio: List<AudioAnalytics>,
    @SerializedName("battery_percentage")
            val batteryPercentage: Int
)
