// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
// Speech-to-text is a service that can't be had here: while a room's transcription runs, the
// stand-in sends a transcript only when its own control is handed one ([sendTranscript]).
package live.hms.video.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * HLS streaming, RTMP streaming with recording, and transcription. Each keeps its state in the
 * room's state (a peer list's room carries recording {sfu, browser, hls} and streaming {rtmp, hls})
 * and every peer in the room hears each change. A second start while running, or a stop with
 * nothing running, is turned down with 400.
 *
 * rtmp-start streams to rtmp_urls; with record it records meeting_url in a browser ("Browser"),
 * or, with no meeting_url, the tracks on the SFU ("sfu"). rtmp-stop stops all of that.
 */
internal fun streamingHandlers(h: MutableMap<String, Handler>) {
    h["hls-start"] = { hlsStart(); null }
    h["hls-stop"] = { hlsStop(); null }
    h["rtmp-start"] = { rtmpStart(); null }
    h["rtmp-stop"] = { rtmpStop(); null }
    h["transcription-start"] = { transcription(true) }
    h["transcription-stop"] = { transcription(false) }
}

/**
 * The stand-in's speech-to-text: [text], as [peerId] spoke it, goes to everyone in its room as a
 * transcript while a transcription runs there. False when the peer is in no room or none runs.
 */
fun ConferenceServer.sendTranscript(peerId: String, text: String, final: Boolean = true): Boolean = synchronized(this) {
    val peer = findPeer(peerId) ?: return false
    val running = peer.room.state.getAsJsonObject("transcriptions")?.entrySet()?.map { it.value.asJsonObject }?.firstOrNull { it.running }
        ?: return false
    val now = System.currentTimeMillis()
    val at = (now - running.get("started_at").asLong).toInt()
    val message = obj("results" to listOf(obj("start" to at, "end" to at, "transcript" to text, "peer_id" to peerId, "final" to final)))
    val info = obj("message" to message.toString(), "type" to "hms_transcript")
    peer.room.tell("on-broadcast", obj("peer" to peer.json(), "roles" to null, "private" to false, "info" to info, "timestamp" to now))
    true
}

/**
 * The stand-in's recorder failing: the recordings running in [peerId]'s room stop, and everyone
 * there hears each stop with the error {code, message}. False when the peer is in no room or none runs.
 */
fun ConferenceServer.failRecording(peerId: String, code: Int, message: String): Boolean = synchronized(this) {
    val room = findPeer(peerId)?.room ?: return false
    val recorders = RECORDERS.filterKeys { room.part("recording", it).running }
    val now = System.currentTimeMillis()
    recorders.forEach { (key, type) ->
        room.part("recording", key).turn(false, now)
        room.tell("on-record-stop", obj("type" to type, "stopped_at" to now, "error" to obj("code" to code, "message" to message)))
    }
    recorders.isNotEmpty()
}

/** The object at [path] in the room's state, made empty where missing. */
private fun Room.part(vararg path: String): JsonObject =
    path.fold(state) { parent, key -> parent.getAsJsonObject(key) ?: JsonObject().also { parent.add(key, it) } }

private val JsonObject.running get() = get("enabled")?.asBoolean == true

/** Turns a part on (with its start time) or off (with its stop time). */
private fun JsonObject.turn(on: Boolean, at: Long) {
    addProperty("enabled", on)
    addProperty(if (on) "started_at" else "stopped_at", at)
}

private fun Room.tell(method: String, params: JsonElement) = peers.values.forEach { it.notify(method, params) }

/** Each variant gets a playlist URL (a name only: nothing serves it) and the start time. */
private fun Call.hlsStart() {
    val room = peer.room
    val hls = room.part("streaming", "hls")
    if (hls.running) throw RpcError(400, "HLS streaming is already running")
    val now = System.currentTimeMillis()
    val variants = params.getAsJsonArray("variants")?.mapIndexed { i, variant ->
        obj("url" to "https://hls.invalid/${room.id}/$i.m3u8", "meeting_url" to variant.asJsonObject.str("meeting_url"),
            "metadata" to variant.asJsonObject.str("metadata"), "started_at" to now)
    }.orEmpty()
    val recording = params.getAsJsonObject("hls_recording")
    hls.turn(true, now)
    hls.add("variants", gson.toJsonTree(variants))
    room.part("recording", "hls").apply {
        turn(recording?.entrySet()?.any { it.value.asBoolean } == true, now)
        add("config", recording)
    }
    room.tell("on-hls-start", obj("enabled" to true, "variants" to variants, "hls_recording" to recording))
}

private fun Call.hlsStop() {
    val room = peer.room
    val hls = room.part("streaming", "hls")
    if (!hls.running) throw RpcError(400, "HLS streaming is not running")
    val now = System.currentTimeMillis()
    val variants = hls.remove("variants")
    hls.turn(false, now)
    room.part("recording", "hls").turn(false, now)
    room.tell("on-hls-stop", obj("enabled" to false, "variants" to variants))
}

/** The room state's key of a recorder and its type on the wire. */
private val RECORDERS = mapOf("sfu" to "sfu", "browser" to "Browser")

private fun Call.rtmpStart() {
    val room = peer.room
    val urls = params.getAsJsonArray("rtmp_urls")?.map { it.asString }.orEmpty()
    val recorder = if (params.str("meeting_url").isNullOrEmpty()) "sfu" else "browser"
    val record = params.get("record")?.asBoolean == true
    if (urls.isEmpty() && !record) throw RpcError(400, "no RTMP URL and no recording to start")
    val rtmp = room.part("streaming", "rtmp")
    val recording = room.part("recording", recorder)
    if (urls.isNotEmpty() && rtmp.running) throw RpcError(400, "RTMP streaming is already running")
    if (record && recording.running) throw RpcError(400, "$recorder recording is already running")
    val now = System.currentTimeMillis()
    if (urls.isNotEmpty()) {
        rtmp.turn(true, now)
        room.tell("on-rtmp-start", obj("started_at" to now))
    }
    if (record) {
        recording.turn(true, now)
        room.tell("on-record-start", obj("type" to RECORDERS[recorder], "started_at" to now))
    }
}

private fun Call.rtmpStop() {
    val room = peer.room
    val rtmp = room.part("streaming", "rtmp")
    val recorders = RECORDERS.filterKeys { room.part("recording", it).running }
    if (!rtmp.running && recorders.isEmpty()) throw RpcError(400, "no RTMP streaming or recording is running")
    val now = System.currentTimeMillis()
    if (rtmp.running) {
        rtmp.turn(false, now)
        room.tell("on-rtmp-stop", obj("stopped_at" to now))
    }
    recorders.forEach { (key, type) ->
        room.part("recording", key).turn(false, now)
        room.tell("on-record-stop", obj("type" to type, "stopped_at" to now))
    }
}

/** Starts or stops the transcription of a mode; the reply carries the mode as {result: {mode}}. */
private fun Call.transcription(start: Boolean): JsonElement {
    val room = peer.room
    val mode = params.str("mode") ?: throw RpcError(400, "mode missing")
    val transcription = room.part("transcriptions", mode)
    if (transcription.running == start) throw RpcError(400, "$mode transcription is ${if (start) "already" else "not"} running")
    val now = System.currentTimeMillis()
    transcription.turn(start, now)
    room.tell(
        "on-transcription-update",
        obj(
            "mode" to mode, "state" to if (start) "started" else "stopped", "started_at" to transcription.get("started_at"),
            "stopped_at" to transcription.get("stopped_at"), "updated_at" to now, "peer" to peer.joinJson(),
        ),
    )
    return obj("result" to obj("mode" to mode))
}
