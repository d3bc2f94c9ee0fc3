/*
 * Drives polls and quizzes between peers through hmsInteractivityCenter: starting, answering,
 * results, leaderboards, listing by state, and refusals. Each helper wraps a callback in a
 * blocking wait. updates installs a poll update listener and returns the list it fills. start
 * quick-starts a poll and waits until each given list holds a started update for that poll. answer
 * builds a response and waits for its result. Lists from updates must exist before start is
 * called, because start only looks at updates those lists have already collected.
 */
package live.hms.video.sdk

import java.util.concurrent.CopyOnWriteArrayList
import live.hms.video.error.HMSException
import live.hms.video.interactivity.HmsPollUpdateListener
import live.hms.video.polls.HMSPollBuilder
import live.hms.video.polls.HMSPollQuestionBuilder
import live.hms.video.polls.HMSPollResponseBuilder
import live.hms.video.polls.models.HMSPollUpdateType
import live.hms.video.polls.models.HmsPoll
import live.hms.video.polls.models.HmsPollCategory
import live.hms.video.polls.models.HmsPollState
import live.hms.video.polls.models.answer.PollAnswerResponse
import live.hms.video.polls.models.question.HMSPollQuestionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PollsTest : RoomTest() {

    /**
     * Setting pollUpdateListener replaces any earlier listener on sdk, so only the latest list for
     * an SDK keeps receiving updates.
     */
    private fun updates(sdk: SDKDelegate) = CopyOnWriteArrayList<Pair<HmsPoll, HMSPollUpdateType>>().also { seen ->
        sdk.hmsInteractivityCenter.pollUpdateListener = object : HmsPollUpdateListener {
            override fun onPollUpdate(hmsPoll: HmsPoll, hmsPollUpdateType: HMSPollUpdateType) { seen += hmsPoll to hmsPollUpdateType }
        }
    }

    /**
     * Each pair is an option's text and whether that option counts as correct.
     */
    private fun question(type: HMSPollQuestionType, title: String, vararg options: Pair<String, Boolean>) =
        HMSPollQuestionBuilder.Builder(type).withTitle(title).apply { options.forEach { addQuizOption(it.first, it.second) } }.build()

    /** Starts the poll from [sdk] and returns it as each of [seen] got it started. */
    private fun start(sdk: SDKDelegate, poll: HMSPollBuilder, vararg seen: List<Pair<HmsPoll, HMSPollUpdateType>>): List<HmsPoll> {
        assertNull(awaitDone("poll start") { sdk.hmsInteractivityCenter.quickStartPoll(poll, it) })
        // The lambda finds the started update for this poll by pollId, so updates for other polls
        // and updates of other types are ignored.
        val started = { list: List<Pair<HmsPoll, HMSPollUpdateType>> -> list.firstOrNull { it.first.pollId == poll.pollId && it.second == HMSPollUpdateType.started }?.first }
        waitFor("the poll to start for all") { seen.all { started(it) != null } }
        // Returns the polls in the order the lists were given, for example alice's copy first and
        // then bob's.
        return seen.map { started(it)!! }
    }

    private fun answer(sdk: SDKDelegate, poll: HmsPoll, build: HMSPollResponseBuilder.() -> Unit): Result<PollAnswerResponse> =
        awaitResult("answer") { sdk.hmsInteractivityCenter.add(HMSPollResponseBuilder(poll, null).apply(build), it) }

    @Test
    fun `a quiz started by one peer is answered by both, and both see the same results and leaderboard`() {
        val (alice, _) = joined("alice")
        val (bob, _) = joined("bob", "guest")
        val quiz = HMSPollBuilder.Builder().withTitle("Capitals").withCategory(HmsPollCategory.QUIZ)
            .addQuestion(question(HMSPollQuestionType.singleChoice, "Capital of France?", "Paris" to true, "Rome" to false))
            .addQuestion(question(HMSPollQuestionType.multiChoice, "Primes?", "2" to true, "3" to true, "4" to false))
            .build()
        // Bob's copy comes from his own update, so the answers below use the question objects that
        // bob received.
        val (alicePoll, bobPoll) = start(alice, quiz, updates(alice), updates(bob))
        assertEquals(listOf("Paris", "Rome"), bobPoll.questions!![0].options!!.map { it.text })

        val (capital, primes) = bobPoll.questions!!
        val bobs = answer(bob, bobPoll) {
            // The last argument is the time taken on each answer. Bob's 2000 and 3000 add up to
            // the 5000 that the leaderboard shows for him.
            addResponse(capital, capital.options!![0], 2000)
            addResponse(primes, primes.options!!.take(2), 3000)
        }.getOrThrow()
        assertEquals(listOf(true, true), bobs.result.map { it.correct })
        // Answering marks the question object that was used as voted.
        assertTrue(capital.voted)
        // Alice picks Rome, the wrong option, so her only result is false.
        assertEquals(listOf(false), answer(alice, alicePoll) { addResponse(capital, capital.options!![1], 1000) }.getOrThrow().result.map { it.correct })

        val results = listOf(alice to alicePoll, bob to bobPoll).map { (sdk, poll) ->
            awaitResult<HmsPoll>("results") { sdk.hmsInteractivityCenter.getPollResults(poll, it) }.getOrThrow()
                .let { listOf(it.result!!.totalResponses, it.result!!.votingUsers) + it.questions!!.flatMap { q -> q.options!!.map { o -> o.voteCount } } }
        }
        // The results hold three responses (two from bob, one from alice) from two users. The
        // votes are Paris 1 and Rome 1, then 2 at 1, 3 at 1 and 4 at 0.
        assertEquals(listOf<Long>(3, 2, 1, 1, 1, 1, 0), results[0])
        assertEquals(results[0], results[1])

        val boards = listOf(alice, bob).map { sdk ->
            awaitResult("leaderboard") { sdk.hmsInteractivityCenter.fetchLeaderboard(quiz.pollId, completion = it) }.getOrThrow()
        }
        assertEquals(boards[0], boards[1])
        // Bob was correct on both questions and alice on none, so bob ranks first with 2 and alice
        // second with 0. That makes two peers who responded, one of them correctly.
        assertEquals(listOf("bob" to 2L, "alice" to 0L), boards[0].entries!!.map { it.peer!!.username to it.score })
        assertEquals(listOf(1L, 2L), boards[0].entries!!.map { it.position })
        assertEquals(5000L, boards[0].entries!![0].duration)
        assertEquals(listOf(2, 1), boards[0].summary!!.let { listOf(it.respondedPeersCount, it.respondedCorrectlyPeersCount) })
    }

    @Test
    fun `polls are listed by state with their questions and responses, and a stopped or unknown poll, or one started again, is refused`() {
        val notJoined = SDKDelegate(context)
        // A start from an SDK that never joined fails with code 6001.
        assertEquals(6001, awaitDone("start unjoined") { notJoined.hmsInteractivityCenter.quickStartPoll(HMSPollBuilder.Builder().build(), it) }?.code)

        val (alice, _) = joined("alice")
        val lunch = HMSPollBuilder.Builder().withTitle("Lunch").withCategory(HmsPollCategory.POLL)
            .addQuestion(question(HMSPollQuestionType.singleChoice, "Where?", "Pizza" to false, "Salad" to false)).build()
        val (alicePoll) = start(alice, lunch, updates(alice))
        // A second start from the same builder, which carries the same pollId, fails with 409.
        assertEquals(409, awaitDone("start it again") { alice.hmsInteractivityCenter.quickStartPoll(lunch, it) }?.code)
        val (bob, _) = joined("bob")
        val bobSeen = updates(bob)
        // Bob joined after the start and holds no update for this poll. Asking for results with
        // alice's poll object fails with 6006.
        assertEquals(6006, (awaitResult<HmsPoll>("results of an unknown poll") { bob.hmsInteractivityCenter.getPollResults(alicePoll, it) }.exceptionOrNull() as HMSException).code)

        val list = { state: HmsPollState -> awaitResult<List<HmsPoll>>("$state polls") { bob.hmsInteractivityCenter.fetchPollList(state, it) }.getOrThrow() }
        val listed = list(HmsPollState.STARTED).single()
        // The listed poll has no questions, and the questions are fetched separately below.
        assertEquals("Lunch" to null, listed.title to listed.questions)
        val questions = awaitResult("questions") { bob.hmsInteractivityCenter.fetchPollQuestions(listed, it) }.getOrThrow()
        assertEquals(listOf("Pizza", "Salad"), questions.single().options!!.map { it.text })
        answer(bob, listed) { addResponse(questions.single(), questions.single().options!![1]) }.getOrThrow()
        val responses = awaitResult("responses") { bob.hmsInteractivityCenter.getResponses(listed, ownResponsesOnly = true, completion = it) }.getOrThrow()
        // Choosing the second option gives a selectedOption of 2, so option numbers start at 1.
        assertEquals(listOf(2), responses.map { it.selectedOption })

        assertNull(awaitDone("stop") { alice.hmsInteractivityCenter.stop(alicePoll, it) })
        waitFor("bob to see it stop") { bobSeen.any { it.second == HMSPollUpdateType.stopped } }
        // Once the poll has stopped, a new answer is refused with code 409 and action POLL.
        val refused = answer(bob, listed) { addResponse(questions.single(), questions.single().options!![0]) }.exceptionOrNull() as HMSException
        assertEquals(409 to "POLL", refused.code to refused.action)
        // The stopped poll moves from the STARTED list to the STOPPED one.
        assertEquals(listOf(lunch.pollId), list(HmsPollState.STOPPED).map { it.pollId })
        assertTrue(list(HmsPollState.STARTED).isEmpty())
    }

    @Test
    fun `an answer missing what its question needs is refused, and a single choice question keeps its first correct option`() {
        val (alice, _) = joined("alice")
        val quiz = HMSPollBuilder.Builder().withCategory(HmsPollCategory.QUIZ)
            .addQuestion(question(HMSPollQuestionType.singleChoice, "Pick", "A" to true, "B" to true))
            .addShortAnswerQuestion("Why?")
            .build()
        val (poll) = start(alice, quiz, updates(alice))
        val (pick, why) = poll.questions!!
        // The three responses come back in order. Both open answers, one given to the single
        // choice question and one blank text, get a 400 error, while the option answer still gets
        // a result.
        val result = answer(alice, poll) {
            addResponse(forOpenQuestion = pick, text = "A")
            addResponse(forOpenQuestion = why, text = " ")
            addResponse(pick, pick.options!![1])
        }.getOrThrow().result
        assertEquals(listOf(400, 400, null), result.map { it.error?.code })
        assertEquals(listOf("pick one of the options", "write an answer"), result.take(2).map { it.error!!.message })
        // Both options were built as correct, but only the first one counts, so choosing B is not
        // correct.
        assertEquals(false, result[2].correct)
    }

    @Test
    fun `a question keeps its maximum answer length and negative marking`() {
        val (alice, _) = joined("alice")
        val poll = HMSPollBuilder.Builder().addQuestion(HMSPollQuestionBuilder.Builder(HMSPollQuestionType.longAnswer).withTitle("Why?").withMaxLength(200).build()).build()
        // The negative flag is set on the built questions by copying them.
        poll.questions = poll.questions!!.map { it.copy(negative = true) }
        val (started) = start(alice, poll, updates(alice))
        // The maximum length of 200 comes back in answerLongMinLength, paired with the negative
        // flag.
        assertEquals(listOf(200L to true), started.questions!!.map { it.answerLongMinLength to it.negative })
    }
}
