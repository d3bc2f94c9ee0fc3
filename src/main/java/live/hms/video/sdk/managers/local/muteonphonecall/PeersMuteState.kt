package live.hms.video.sdk.managers.local.muteonphonecall

enum class PeersMuteState {
    /**
     * There are no remote audio tracks
     **/
    NO_PEERS,
    /**
     * At least one remote audio track exists and every one has volume 0.0.
     */
    PEERS_MUTE,
    PEERS_UNMUTED
}
