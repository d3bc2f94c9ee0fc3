// Stand-in for the conferencing service (tests and the example start it; see ConferenceServer).
package live.hms.video.stubs.server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

/** One peer's answer to one question, as the client sent it ({question, type, option, options, text, duration}). */
private class Answer(val peer: Peer, val body: JsonObject, val correct: Boolean, val update: Boolean) {
    val id = UUID.randomUUID().toString()
    val index = body.get("question").asInt
    val duration = body.get("duration")?.asLong ?: 0

    fun peerJson() = obj("hash" to peer.id, "peerid" to peer.id, "userid" to peer.socket.token.user, "username" to peer.name)

    fun json() = obj(
        "peer" to peerJson(), "final" to true,
        "response" to obj(
            "response_id" to id, "question" to index, "type" to body.str("type"), "skipped" to false,
            "option" to body.get("option"), "options" to body.get("options"), "text" to body.get("text"), "update" to update,
        ),
    )
}

/** A poll or quiz: its settings as created ({title, duration, anonymous, mode, category, vote, responses}), its questions and answers. */
private class Poll(val id: String, val info: JsonObject, val createdBy: String) {
    var state = "created"
    var startedAt = 0L
    var startedBy: String? = null

    /** Each {question: {index, type, text, weight, ...}, options: [{index, text}], answer: {option, options}}. */
    var questions = listOf<JsonObject>()
    val answers = ArrayList<Answer>()

    fun question(index: Int) = questions.firstOrNull { it.getAsJsonObject("question").get("index").asInt == index }

    fun json() = obj(
        "poll_id" to id, "title" to info.str("title"), "started_at" to startedAt, "duration" to info.get("duration"),
        "anonymous" to info.get("anonymous"), "mode" to info.get("mode"), "category" to info.get("category"),
        "created_by" to createdBy, "started_by" to startedBy, "vote" to info.get("vote"), "responses" to info.get("responses"),
    )

    /** Per question: the votes of each option in option order, the right answers and all answers. */
    fun stats() = questions.map { question ->
        val index = question.getAsJsonObject("question").get("index").asInt
        val given = answers.filter { it.index == index }
        obj(
            "question" to index, "type" to question.getAsJsonObject("question").str("type"),
            "options" to optionsOf(question).map { option -> given.count { it.body.get("option")?.asInt == option || option in ints(it.body, "options") } },
            "correct" to given.count { it.correct }, "skipped" to 0, "total" to given.size,
        )
    }
}

private val polls = Collections.synchronizedMap(WeakHashMap<Room, LinkedHashMap<String, Poll>>())

private fun ints(json: JsonObject?, key: String) = json?.getAsJsonArray(key)?.map { it.asInt }.orEmpty()

private fun optionsOf(question: JsonObject) = question.getAsJsonArray("options")?.map { it.asJsonObject.get("index").asInt }.orEmpty()

/**
 * The room's polls and quizzes: made (a poll once started can't be made again), given questions,
 * started and stopped (every peer hears of both), answered (checked, and tallied for results and
 * the leaderboard), and listed by state.
 */
internal fun pollHandlers(h: MutableMap<String, Handler>) {
    h["poll-info-set"] = { setInfo() }
    h["poll-questions-set"] = { setQuestions() }
    h["poll-start"] = { start(); null }
    h["poll-stop"] = { stop(); null }
    h["poll-response-set"] = { respond() }
    h["poll-responses"] = { responses() }
    h["poll-result"] = { result() }
    h["poll-leaderboard"] = { leaderboard() }
    h["poll-questions-get"] = { pollOf().let { obj("poll_id" to it.id, "version" to "1", "last" to true, "questions" to it.questions) } }
    h["poll-list"] = { list() }
}

private fun Call.pollOf(): Poll = params.str("poll_id")?.let { polls[peer.room]?.get(it) } ?: throw RpcError(404, "no poll ${params.str("poll_id")}")

private fun Call.toEveryone(method: String, params: JsonElement) {
    val room = peer.room
    afterReply += { room.peers.values.forEach { it.notify(method, params) } }
}

private fun Call.setInfo(): JsonElement {
    val info = params.getAsJsonObject("poll") ?: throw RpcError(400, "poll-info-set needs a poll")
    val id = info.str("pollId") ?: UUID.randomUUID().toString()
    polls[peer.room]?.get(id)?.takeIf { it.state != "created" }?.let { throw RpcError(409, "poll $id is ${it.state}") }
    polls.getOrPut(peer.room) { LinkedHashMap() }[id] = Poll(id, info, peer.id)
    return obj("poll_id" to id, "version" to "1")
}

private fun Call.setQuestions(): JsonElement {
    val poll = pollOf()
    poll.questions = params.getAsJsonArray("questions")?.map { it.asJsonObject }.orEmpty()
    return obj("poll_id" to poll.id, "total_questions" to poll.questions.size, "version" to "1")
}

private fun Call.start() {
    val poll = pollOf()
    poll.state = "started"
    poll.startedAt = System.currentTimeMillis()
    poll.startedBy = peer.id
    toEveryone("on-poll-start", obj("polls" to listOf(poll.json())))
}

private fun Call.stop() {
    val poll = pollOf()
    poll.state = "stopped"
    val stopped = obj("poll_id" to poll.id, "stopped_at" to System.currentTimeMillis(), "stopped_by" to peer.id, "duration" to poll.info.get("duration"))
    toEveryone("on-poll-stop", obj("polls" to listOf(stopped)))
}

/**
 * Only a started poll takes answers. Each answer must suit its question's type and options, else
 * it comes back with an error and is not counted; a quiz's are marked right or wrong. A new answer
 * to a question replaces the peer's last one; everyone hears the new stats.
 */
private fun Call.respond(): JsonElement {
    val peer = peer
    val poll = pollOf()
    if (poll.state != "started") throw RpcError(409, "poll ${poll.id} is ${poll.state}")
    val results = params.getAsJsonArray("responses")?.map { it.asJsonObject }.orEmpty().map { body ->
        val index = body.get("question")?.asInt ?: 0
        val question = poll.question(index)
        val problem = problem(question, body)
        if (question == null || problem != null) return@map obj("question" to index, "correct" to false, "error" to obj("code" to 400, "message" to problem))
        val correct = poll.info.str("category") == "quiz" && isRight(question, body)
        val update = poll.answers.removeIf { it.peer.id == peer.id && it.index == index }
        poll.answers += Answer(peer, body, correct, update)
        obj("question" to index, "correct" to correct)
    }
    toEveryone("on-poll-stats", obj("polls" to listOf(obj("poll_id" to poll.id, "questions" to poll.stats()))))
    return obj("poll_id" to poll.id, "result" to results, "version" to "1")
}

/** What an answer lacks for its question, or null when it suits it. */
private fun problem(question: JsonObject?, body: JsonObject): String? {
    val type = question?.getAsJsonObject("question")?.str("type") ?: return "no question ${body.get("question")}"
    val options = optionsOf(question)
    return when {
        body.str("type") != type -> "question ${body.get("question")} takes a $type answer"
        type == "single-choice" -> "pick one of the options".takeIf { (body.get("option")?.asInt ?: 0) !in options }
        type == "multiple-choice" -> "pick some of the options".takeIf { ints(body, "options").let { it.isEmpty() || !options.containsAll(it) } }
        else -> "write an answer".takeIf { body.str("text").isNullOrBlank() }
    }
}

private fun isRight(question: JsonObject, body: JsonObject): Boolean {
    val right = question.get("answer")?.takeIf { it.isJsonObject }?.asJsonObject ?: return false
    return when (question.getAsJsonObject("question").str("type")) {
        "single-choice" -> right.get("option")?.asInt == body.get("option")?.asInt
        "multiple-choice" -> ints(right, "options").toSet() == ints(body, "options").toSet()
        else -> false
    }
}

/** All answers, or with own the asker's, a page at a time. */
private fun Call.responses(): JsonElement {
    val peer = peer
    val poll = pollOf()
    val given = poll.answers.filter { params.get("own")?.asBoolean != true || it.peer.id == peer.id }
    val offset = params.get("offset")?.asInt ?: 0
    val page = given.drop(offset).take(params.get("count")?.asInt ?: 50)
    return obj("poll_id" to poll.id, "version" to "1", "last" to (offset + page.size >= given.size), "responses" to page.map { it.json() })
}

private fun Call.result(): JsonElement {
    val poll = pollOf()
    return obj(
        "poll_id" to poll.id, "total_response" to poll.answers.size, "user_count" to poll.answers.map { it.peer.id }.distinct().size,
        "max_user" to peer.room.peers.size, "questions" to poll.stats(),
    )
}

/** The peers that answered, by score (the weights of the questions they got right), then by the time they took. */
private fun Call.leaderboard(): JsonElement {
    val peer = peer
    val poll = pollOf()
    val rows = poll.answers.groupBy { it.peer }.map { (who, given) ->
        val right = given.filter { it.correct }
        who to obj(
            "score" to right.sumOf { poll.question(it.index)!!.getAsJsonObject("question").get("weight")?.asInt ?: 1 },
            "correct_responses" to right.size, "total_responses" to given.size, "duration" to given.sumOf { it.duration },
            "peer" to given.first().peerJson(),
        )
    }.sortedWith(compareBy({ -it.second.get("score").asInt }, { it.second.get("duration").asLong }))
    rows.forEachIndexed { position, (_, row) -> row.addProperty("position", position + 1) }
    val start = params.get("start_index")?.asInt ?: 0
    val page = rows.drop(start).take(params.get("count")?.asInt ?: 50)
    val own = rows.firstOrNull { it.first == peer }?.takeIf { params.get("include_current_peer")?.asBoolean == true && it !in page }
    val voted = rows.size.coerceAtLeast(1)
    return obj(
        "poll_id" to poll.id, "last" to (start + page.size >= rows.size), "questions" to (page + listOfNotNull(own)).map { it.second },
        "total_users" to peer.room.peers.size, "voted_users" to rows.size,
        "correct_users" to rows.count { it.second.get("correct_responses").asInt > 0 },
        "avg_time" to rows.sumOf { it.second.get("duration").asLong } / voted,
        "avg_score" to rows.sumOf { it.second.get("score").asInt }.toFloat() / voted,
    )
}

private fun Call.list(): JsonElement =
    obj("last" to "", "polls" to polls[peer.room]?.values?.filter { it.state == params.str("state") }?.map { it.json() }.orEmpty())
