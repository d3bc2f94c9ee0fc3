package live.hms.video.utils

import java.util.UUID

/**
 * Fresh ids for peers, streams, tracks and request calls; each call gives a new one.
 */
object IdHelper {
    /**
     * Every kind of id is a random UUID string; the function name only marks what the id is for.
     */
    private fun makeId() = UUID.randomUUID().toString()

    fun makePeerId() = makeId()

    fun makeStreamId() = makeId()

    fun makeAudioMediaStreamTrackId() = makeId()

    fun makeVideoMediaStreamTrackId() = makeId()

    fun makeCallSignalId() = makeId()
}
