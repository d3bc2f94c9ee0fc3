/*
 * Tracks signalling status, init and connection flags plus the websocket URL, readable publicly
 * but settable only inside the module.
 */
package live.hms.video.diagnostics.models

class SignallingReport{
    var isConnected : Boolean = false
    internal set
    var isInitConnected : Boolean = false
    internal set
    /**
     * Remains null until module-internal code assigns a URL.
     */
    var websocketUrl : String? = null
        internal set

    override fun toString(): String {
        return "SignallingReport(" +
                "isConnected=$isConnected, " +
                "isInitConnected=$isInitConnected, " +
                "websocketUrl=$websocketUrl)"
    }


}
