/*
 * Measures download throughput by fetching a network-health URL and maps the result to an integer
 * score through a sorted table of ranges. getTimeToDownload streams the body and reports elapsed
 * time with the byte count. getDownloadSpeedInKilobytesPerSecond turns that pair into KB/s.
 * getSpeedTestScore picks a key from the ranges, with -1 when no speed was measured.
 */
package live.hms.video.sdk

import java.io.IOException
import java.util.SortedMap

import live.hms.video.factories.OkHttpFactory
import live.hms.video.signal.init.NetworkHealth
import live.hms.video.signal.init.RangeLimits

import okhttp3.Request
import okio.Buffer

class SpeedTest {
    /**
     * Returns a null time when timing never started: a failed response, a null body, or an
     * IOException before reading. Only IOException is caught; other exceptions propagate.
     */
    private suspend fun getTimeToDownload(networkHealth: NetworkHealth): Pair<Long?, Long> {
        var startTime: Long? = null
        var totalTime: Long? = null
        var endTime: Long? = null
        var currentlyDownloadedBytes = 0L
        val request = Request.Builder()
            .url(networkHealth.url)
            .get()
            .build()
        try {
            OkHttpFactory.client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code")
                val source = response.body?.source()
                if (source != null) {
                    var bytesRead: Long
                    val sink = Buffer()
                    // Timing starts after the response headers arrive, so connection setup is not
                    // counted.
                    startTime = System.currentTimeMillis()
                    while (true) {
                        if (source.exhausted()) break
                        bytesRead = source.read(sink, DEFAULT_BUFFER_SIZE.toLong())
                        currentlyDownloadedBytes += bytesRead
                        // The timeout is checked only after each read, so the elapsed time can
                        // pass the timeout by one read.
                        if (System.currentTimeMillis() - startTime!! > networkHealth.timeout) {
                            break
                        }
                    }
                    endTime = System.currentTimeMillis()
                }
            }
        } catch (ex: IOException) {
            // A mid-stream IOException still records an end time, so the bytes read up to it count
            // toward the speed.
            endTime = System.currentTimeMillis()
        } finally {
            if (startTime != null && endTime != null) {
                totalTime = endTime - startTime!!
            }
        }
        return Pair(totalTime, currentlyDownloadedBytes)
    }

    suspend fun getDownloadSpeedInKilobytesPerSecond(networkHealth: NetworkHealth): Double? {
        val (timeToDownload, downloadedBytes) = getTimeToDownload(networkHealth)
        if (timeToDownload == null) return null
        // A zero duration is treated as 1 ms to avoid dividing by zero. For example, 2,048,000
        // bytes in 4000 ms gives 2000 KB / 4 s = 500 KB/s.
        val durationInSeconds = (if (timeToDownload == 0L) 1L else timeToDownload) / 1000.0
        val fileSizeInKB = downloadedBytes / 1024.0
        return fileSizeInKB / durationInSeconds
    }

    fun getSpeedTestScore(kilobytesPerSecond: Double?, scoreMap: SortedMap<Int, RangeLimits>) : Int{
        if (kilobytesPerSecond == null)  return -1
        // A high limit of 0 leaves the range open-ended
        val entry = scoreMap.entries.firstOrNull { kilobytesPerSecond >= it.value.low &&
                (kilobytesPerSecond < it.value.high || it.value.high == 0L)
         }
        // A measured speed that matches no range scores 0, distinct from -1 for no measurement.
        return entry?.key ?: return 0

    }
}
