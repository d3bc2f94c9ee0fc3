/*
 * Singleton no-argument function that builds String-keyed maps of subscribe video stats samplers.
 */
package live.hms.video.connection.stats.clientside.manager

import live.hms.video.connection.stats.clientside.sampler.SubscribeVideoStatsSampler

internal object SubscriberVideoSamplerMapFactory : () ->
MutableMap<String, SubscribeVideoStatsSampler> {
    /**
     * Each call returns a new empty map, so callers share no entries.
     */
    override operator fun invoke() = mutableMapOf<String, SubscribeVideoStatsSampler>()

}
