/*
 * Collects poll settings through a fluent nested Builder and freezes them into an HMSPollBuilder
 * whose values are read when a poll is created. Each setter on Builder stores one value and
 * returns the same Builder, so calls chain, and build copies the stored values into the outer
 * class. Questions are numbered by a counter shared by the three add methods, so the order of the
 * add calls fixes each question's ID.
 */
package live.hms.video.polls

import java.util.UUID
import live.hms.video.polls.models.HmsPollCategory
import live.hms.video.polls.models.HmsPollUserTrackingMode
import live.hms.video.polls.models.question.HMSPollQuestion
import live.hms.video.polls.models.question.HMSPollQuestionType
import live.hms.video.sdk.models.role.HMSRole

/**
 * Holds the finished settings; the private constructor means instances come only from
 * Builder.build.
 */
class HMSPollBuilder private constructor(
    val title: String,
    val duration: Long,
    val pollId: String,
    val anonymous: Boolean,
    val category: HmsPollCategory,
    val mode: HmsPollUserTrackingMode,
    val rolesThatCanVote: List<String>?,
    val rolesThatCanViewResponses: List<String>?,
    var questions: List<HMSPollQuestion>?
) {

    class Builder {
        private var title: String = "Poll"
        private var duration: Long = 0L
        /**
         * Generated once when the Builder is made, so repeated build calls on one Builder share
         * the same ID unless withPollId replaces it.
         */
        private var pollId: String = UUID.randomUUID().toString()
        private var anonymous: Boolean = false
        private var pollCategory: HmsPollCategory = HmsPollCategory.QUIZ
        private var mode: HmsPollUserTrackingMode = HmsPollUserTrackingMode.USER_ID

        private var rolesThatCanVote: List<String>? = null
        private var rolesThatCanViewResponses: List<String>? = null

        /**
         * Next question ID. It starts at 1, and each add method takes the current value and then
         * increments it, so three added questions get IDs 1, 2 and 3 and the counter ends at 4.
         */
        var questionId = 1

        fun withPollId(pollId: String): Builder {
            this.pollId = pollId
            return this
        }

        fun withTitle(title: String): Builder {
            this.title = title
            return this
        }

        fun withDuration(duration: Long): Builder {
            this.duration = duration
            return this
        }

        fun withAnonymous(anonymous: Boolean): Builder {
            this.anonymous = anonymous
            return this
        }

        fun withCategory(category: HmsPollCategory): Builder {
            this.pollCategory = category
            return this
        }

        fun withUserTrackingMode(userTrackingMode: HmsPollUserTrackingMode): Builder {
            this.mode = userTrackingMode
            return this
        }

        fun withRolesThatCanVote(rolesThatCanVote: List<HMSRole>?): Builder {
            // Only role names are kept, and a null list stays null rather than becoming empty.
            this.rolesThatCanVote = rolesThatCanVote?.map {
                it.name
            }
            return this
        }

        fun withRolesThatCanViewResponses(rolesThatCanViewResponses: List<HMSRole>?): Builder {
            this.rolesThatCanViewResponses = rolesThatCanViewResponses?.map {
                it.name
            }
            return this
        }

        fun build(): HMSPollBuilder {
            return HMSPollBuilder(
                title = this.title,
                pollId = this.pollId,
                anonymous = this.anonymous,
                duration = this.duration,
                category = this.pollCategory,
                mode = this.mode,
                rolesThatCanVote = this.rolesThatCanVote,
                rolesThatCanViewResponses = this.rolesThatCanViewResponses,
                questions = questions
            )
        }


        /**
         * Filled in call order by the add methods; build hands this list to the poll as its
         * questions.
         */
        private var questions: MutableList<HMSPollQuestion> = mutableListOf()

        fun addQuestion(withBuilder: HMSPollQuestionBuilder): Builder {
            // Copies every setting from the finished question builder, including its computed
            // options and correct answer, into a new question with the next ID.
            val question = HMSPollQuestion(
                questionId++,
                withBuilder.type,
                withBuilder.title,
                withBuilder.canBeSkipped,
                withBuilder.canChangeResponse,
                withBuilder.duration,
                withBuilder.weight,
                withBuilder.minLength,
                withBuilder.maxLength,
                withBuilder.options,
                withBuilder.correctAnswer,
                withBuilder.negativeMarking
            )
            this.questions.add(question)
            return this
        }

        fun addShortAnswerQuestion(withTitle: String): Builder {
            // Only ID, type and text are set here; all other question fields fall back to the
            // constructor's defaults.
            val hmsPollQuestion = HMSPollQuestion(
                questionID = questionId++,
                type = HMSPollQuestionType.shortAnswer,
                text = withTitle
            )
            this.questions.add(hmsPollQuestion)
            return this
        }

        fun addLongAnswerQuestion(withTitle: String): Builder {
            // Works like the short-answer case but with the long-answer type, and draws from the
            // same counter.
            val hmsPollQuestion = HMSPollQuestion(
                questionID = questionId++,
                type = HMSPollQuestionType.longAnswer,
                text = withTitle
            )
            this.questions.add(hmsPollQuestion)
            return this
        }

    }
}
