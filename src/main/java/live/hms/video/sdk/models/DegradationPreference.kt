/*
 * Enumerates five degradation preference values, with no behavior attached here.
 */
package live.hms.video.sdk.models

enum class DegradationPreference {
    DEFAULT,
    DISABLED,
    MAINTAIN_FRAMERATE,
    MAINTAIN_RESOLUTION,
    BALANCED
}
