/*
 * Records the agent type, optional framework and SDK versions, and whether it is prebuilt.
 */
package live.hms.video.sdk.models

import live.hms.video.events.AgentType

data class FrameworkInfo (
    val framework: AgentType,
    val frameworkSdkVersion: String? = null,
    val frameworkVersion: String? = null,
    val isPrebuilt: Boolean,
)
