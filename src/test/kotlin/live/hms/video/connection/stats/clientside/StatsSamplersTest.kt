/*
 * Checks the client-side stats samplers against cumulative counters fed once a second. Totals of
 * 100, 250, 450 and 600 at seconds 1 to 4 must yield samples of 250, 200 and 150. The first sample
 * counts from zero, and each later sample counts from the counter of the sample before it. After
 * resetSamples the collected samples are gone but the baseline stays: 700 then gives 700 − 600 =
 * 100.
 */
package live.hms.video.connection.stats.clientside

import live.hms.video.connection.degredation.QualityLimitationReasons
import live.hms.video.connection.stats.clientside.model.AudioAnalytics
import live.hms.video.connection.stats.clientside.model.AudioSamplesSubscribe
import live.hms.video.connection.stats.clientside.model.Size
import live.hms.video.connection.stats.clientside.model.VideoSamplesPublish
import live.hms.video.connection.stats.clientside.model.VideoSamplesSubscribe
import live.hms.video.connection.stats.clientside.sampler.PublishVideoStatsSampler
import live.hms.video.connection.stats.clientside.sampler.SubscribeAudioStatsSample
import live.hms.video.connection.stats.clientside.sampler.SubscribeAudioStatsSampler
import live.hms.video.connection.stats.clientside.sampler.SubscribeVideoStatsSampler
import org.junit.Assert.assertEquals
import org.junit.Test

/** The client-side stats samplers, fed cumulative counters once a second (windows of 1.0). */
class StatsSamplersTest {

    /**
     * The list holds a general sample type, so each sample is cast to the subscribe audio model to
     * read its packet count.
     */
    private fun AudioAnalytics.received() = audioSample.map { (it as AudioSamplesSubscribe).total_packets_received }

    @Test
    fun subscribeSamplesCountTheGrowthSinceThePreviousSampleAlsoAfterAReset() {
        // Two audio sampler classes are checked side by side; SubscribeAudioStatsSampler takes one
        // extra trailing argument to add.
        val audio = SubscribeAudioStatsSample(1.0, "a", "1")
        val audio2 = SubscribeAudioStatsSampler(1.0, "a", "1")
        val video = SubscribeVideoStatsSampler(1.0, "v", "2")
        fun feed(total: Long, at: Double) {
            audio.add(0.0, 0, 0, 0, 0, 0, 0f, total, 0, 0.0)
            audio2.add(0.0, 0, 0, 0, 0, 0, 0f, total, 0, 0.0, 0)
            // The video sampler gets the same total in the fourth argument, and its samples expose
            // it as total_pli_count.
            video.add(0, 0, 0, total, 0, 640, 480, 0, 0.0)
            // shouldSample comes after add, so the sample taken at a given time already includes
            // that second's counter.
            audio.shouldSample(at); audio2.shouldSample(at); video.shouldSample(at)
        }
        listOf(100L, 250L, 450L, 600L).forEachIndexed { i, total -> feed(total, 1.0 + i) }
        assertEquals(listOf(250L, 200L, 150L), audio.getCollectedSamples().received())
        assertEquals(listOf(250L, 200L, 150L), audio2.getCollectedSamples(false).received())
        assertEquals(listOf(250, 200, 150), video.getCollectedSamples(false).videoSamples.map { (it as VideoSamplesSubscribe).total_pli_count })

        audio.resetSamples(); audio2.resetSamples(); video.resetSamples()
        feed(700, 5.0)
        assertEquals(listOf(100L), audio.getCollectedSamples().received())
        assertEquals(listOf(100L), audio2.getCollectedSamples(false).received())
        assertEquals(listOf(100), video.getCollectedSamples(false).videoSamples.map { (it as VideoSamplesSubscribe).total_pli_count })
    }

    @Test
    fun aNewFrameSizeClosesTheWindowUnderTheOldSize() {
        // Two adds, with last arguments 1.0 and 1.5, fall within one window, but the second
        // switches from 640x480 to 1280x720. Exactly one sample must result, and it keeps the old
        // size.
        val sampler = PublishVideoStatsSampler(1.0, "v", null, "3")
        val reasons = QualityLimitationReasons("none", 0.0, 0.0, 1.0, 0.0)
        sampler.add(640, 480, reasons, 0.0, 30, "v", 500.0, 0.0, 10, 1.0)
        sampler.add(1280, 720, reasons, 0.0, 30, "v", 900.0, 0.0, 20, 1.5)
        assertEquals(Size(640, 480), (sampler.getCollectedSamples().videoSamples.single() as VideoSamplesPublish).resolution)
    }
}
