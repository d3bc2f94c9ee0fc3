/*
 * Describes the media server leg of a check, with separate publish and subscribe ICE connection
 * flags, gathered candidate lists and selected candidate pairs, plus optional stats and a quality
 * score; setters are module-internal, but the candidate lists are public mutable lists.
 */
package live.hms.video.diagnostics.models

import org.webrtc.IceCandidate
import live.hms.video.connection.stats.HMSRTCStatsReport

class MediaServerReport {
    var isPublishICEConnected: Boolean = false
        internal set
    var isSubcribeICEConnected: Boolean = false
        internal set
    /**
     * Both stats and score stay null until assigned, and toString prints them as "null" meanwhile.
     */
    var stats: HMSRTCStatsReport? = null
        internal set
    var connectionQualityScore: Float? = null
        internal set

    /**
     * Empty at construction; callers can read them and also mutate them directly.
     */
    val publishIceCandidatesGathered = mutableListOf<IceCandidate>()
    val subscribeIceCandidatesGathered = mutableListOf<IceCandidate>()

    /**
     * Begins as an empty pair rather than null, so readers reach local and remote without a null
     * check on the pair itself.
     */
    var publishICECandidatePairSelected = IceCandidatePair()
        internal set
    var subscribeICECandidatePairSelected = IceCandidatePair()
        internal set

    override fun toString(): String {
        return "MediaServerReport(" +
                "isPublishICEConnected=$isPublishICEConnected, " +
                "isSubcribeICEConnected=$isSubcribeICEConnected, " +
                "stats=$stats, " +
                "connectionQualityScore=$connectionQualityScore, " +
                "publishIceCandidatesGathered=$publishIceCandidatesGathered, " +
                "subscribeIceCandidatesGathered=$subscribeIceCandidatesGathered, " +
                "publishICECandidatePairSelected=$publishICECandidatePairSelected, " +
                "subscribeICECandidatePairSelected=$subscribeICECandidatePairSelected" +
                ")"
    }


}
