package live.hms.video.sdk.models

/**
 * Options to configure the Peer List Iterator
 * @property byRoleName to set the fetch criteria to by role name
 * @property byGroupName to set the fetch criteria to by group name
 * @property byPeerIds accepts a list of Peer Ids. Only Peer Ids listed in this property will be considered
 * @property limit indicates the number of peers returned by SDK every time when [HMSPeerListIterator.next] method
 * is invoked. When not set, the default value is 10
 * @see HMSPeerListIteratorListener
 * @see HMSPeerListIterator
 */
data class PeerListIteratorOptions(
    val byGroupName: String? = null,
    val byRoleName: String? = null,
    val byPeerIds: ArrayList<String>? = null,
    val limit: Int = 10
)
