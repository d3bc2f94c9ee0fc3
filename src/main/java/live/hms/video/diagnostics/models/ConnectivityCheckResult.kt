/*
 * Collects one connectivity check's outcome: a timestamp, a progress state, signalling, media
 * server and device sub-reports, and a list of errors, all readable publicly while setters stay
 * module-internal.
 */
package live.hms.video.diagnostics.models

import live.hms.video.error.HMSException

class ConnectivityCheckResult {
    var testTimestamp: Long? = null
        internal set
    /**
     * Begins at STARTING, the first ConnectivityState value, until module-internal code moves it
     * forward.
     */
    var connectivityState: ConnectivityState = ConnectivityState.STARTING
        internal set

    val signallingReport = SignallingReport()
    val mediaServerReport = MediaServerReport()

    val deviceTestReport = DeviceTestReport()

    /**
     * These internal working values are left out of toString, which prints only the public fields.
     */
    internal val networkQualityValues = mutableListOf<Float>()
    internal var isPublishICEConnected: Boolean = false
    internal var isSubscribeICEConnected: Boolean = false

    val errors = mutableListOf<HMSException>()
    override fun toString(): String {
        return "ConnectivityCheckResult(" +
                "testTimestamp=$testTimestamp, " +
                "connectivityState=$connectivityState, " +
                "signallingReport=$signallingReport, " +
                "mediaServerReport=$mediaServerReport, " +
                "deviceTestReport=$deviceTestReport, " +
                "errors=$errors" +
                ")"
    }


}
