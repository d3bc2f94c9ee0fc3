package live.hms.video.sdk.models.enums

/**
 * How shared device audio is mixed when audio is shared. No caller names a mode yet, so it has no
 * constants.
 */
enum class AudioMixingMode
