// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

/** The diagnostics token service: `GET` with `?region=..` answers a token for that region's test room. */
val ConferenceServer.diagnosticsTokenUrl get() = initUrl.removeSuffix("/init") + "/diagnostics/token"

/** The speaker check's test audio: a short tone made here. */
val ConferenceServer.testAudioUrl get() = initUrl.removeSuffix("/init") + "/diagnostics/test-audio.wav"

private val diagnosticUsers = AtomicInteger()

/** Answers the diagnostics paths: a host token for the room `diagnostics-<region>`, or the test audio. */
internal fun diagnostics(url: HttpUrl): MockResponse = when (url.encodedPath) {
    "/diagnostics/token" -> {
        val room = "diagnostics-" + (url.queryParameter("region") ?: "any")
        val user = "diagnostic-${diagnosticUsers.incrementAndGet()}"
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(obj("token" to ConferenceServer.token(room, "host", user), "room_id" to room, "user_id" to user).toString())
    }
    "/diagnostics/test-audio.wav" -> MockResponse().setHeader("Content-Type", "audio/wav").setBody(tone())
    else -> MockResponse().setResponseCode(404)
}

/** Half a second of a 440 Hz tone as a WAV file: 8 kHz, 16-bit mono PCM. */
private fun tone(): Buffer {
    val rate = 8000
    val samples = rate / 2
    val wav = Buffer().writeUtf8("RIFF").writeIntLe(36 + samples * 2).writeUtf8("WAVEfmt ")
        .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate * 2).writeShortLe(2).writeShortLe(16)
        .writeUtf8("data").writeIntLe(samples * 2)
    repeat(samples) { wav.writeShortLe((Math.sin(2 * Math.PI * 440 * it / rate) * 8000).toInt()) }
    return wav
}
