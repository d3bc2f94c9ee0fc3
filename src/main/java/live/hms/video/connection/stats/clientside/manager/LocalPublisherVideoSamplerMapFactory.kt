/*
 * Singleton no-argument function that builds String-keyed maps of publish video stats samplers.
 */
package live.hms.video.connection.stats.clientside.manager

import live.hms.video.connection.stats.clientside.sampler.PublishVideoStatsSampler

internal object LocalPublisherVideoSamplerMapFactory : () -> MutableMap<String, PublishVideoStatsSampler> {
    /**
     * Each call returns a new empty map, so callers share no entries.
     */
    override operator fun invoke() = mutableMapOf<String, PublishVideoStatsSampler>()
}
