package live.hms.video.sdk.featureflags

class FeatureFlags internal constructor(
    /**
     * Specifies a list of features enabled for this room.
     */
    private val flags: Set<String>
) {

    /**
     * Check if a feature is enabled based on the feature flags received
     * from the server.
     * @param feat the targeted feature.
     */
    fun isFeatureEnabled(feat: Features): Boolean {
        // Matching is an exact, case-sensitive comparison against the server name.
        return flags.contains(feat.serverName)
    }

    /**
     * List all locally known features that are enabled.
     */
    fun getAllEnabledFeatures(): List<Features> {
        return flags.mapNotNull {
            // Only features known locally are returned; unknown server flags are dropped silently.
            if (Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION.serverName == it) Features.SERVER_SIDE_SUBSCRIBE_DEGRADATION else null
        }
    }
}
