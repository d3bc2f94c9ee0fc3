/*
 * Sealed hierarchy splits stats into remote and local branches, allowing exhaustive when-checks.
 */
package live.hms.video.connection.stats

sealed class HMSStats {
    sealed class HMSRemoteStats : HMSStats()
    sealed class HMSLocalStats : HMSStats()
}
