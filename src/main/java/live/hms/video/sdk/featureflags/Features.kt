package live.hms.video.sdk.featureflags

/**
 * Features exposes a set of locally known
 * flags that can be queried for enablement.
 * @see FeatureFlags
 */
sealed class Features(val serverName: String) {

    /**
     * Server side subscribe degradation.
     */
    object SERVER_SIDE_SUBSCRIBE_DEGRADATION : Features("subscribeDegradation")

    /**
     * Noise cancellation on the local audio.
     */
    object NOISE_CANCELLATION : Features("noiseCancellation")
}
