/*
 * Singleton no-argument function that builds String-keyed maps of subscribe audio stats samplers.
 */
package live.hms.video.connection.stats.clientside.manager

import live.hms.video.connection.stats.clientside.sampler.SubscribeAudioStatsSampler

internal object SubscriberAudioSamplerMapFactory : () -> MutableMap<String, SubscribeAudioStatsSampler> {
    /**
     * Each call returns a new empty map, so callers share no entries.
     */
    override operator fun invoke() = mutableMapOf<String, SubscribeAudioStatsSampler>()

}
