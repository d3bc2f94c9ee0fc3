/*
 * Gathers one question's settings and turns option labels with optional correctness flags into
 * numbered options and a correct answer. Builder keeps mutable defaults. Its build method numbers
 * the options, derives the correct answer from the question type, and wraps everything in
 * HMSPollQuestionBuilder, whose internal values HMSPollBuilder.Builder.addQuestion reads.
 */
package live.hms.video.polls

import live.hms.video.polls.models.answer.HMSPollQuestionAnswer
import live.hms.video.polls.models.question.HMSPollQuestionOption
import live.hms.video.polls.models.question.HMSPollQuestionType

class HMSPollQuestionBuilder
private constructor(

    internal val duration: Long,
    internal val canBeSkipped: Boolean,
    internal val title: String,
    internal val canChangeResponse: Boolean,
    internal val minLength: Long?,
    internal val maxLength: Long?,
    internal val negativeMarking: Boolean,
    internal val type: HMSPollQuestionType,
    internal val weight: Int,

    internal val options: List<HMSPollQuestionOption>,
    internal val correctAnswer: HMSPollQuestionAnswer?,


    ) {
    // The type is fixed at construction and decides in build whether a correct answer is produced.
    class Builder(val type: HMSPollQuestionType) {
        private var weight: Int = 1
        private var duration: Long = 0L
        private var canBeSkipped: Boolean = false
        private var title: String = ""
        private var canChangeResponse: Boolean = true
        /**
         * Defaults to a minimum of 1 and no maximum.
         */
        private var minLength: Long? = 1L
        private var negativeMarking: Boolean = false
        private var maxLength: Long? = null
        /**
         * Only copied into the correct answer's hidden flag, so it has no effect when no answer is
         * built.
         */
        private var answerHidden = false

        // Boolean indicated if it is a correct answer only in case of Quiz.
        var options: MutableList<Pair<String, Boolean?>> = mutableListOf()

        fun withCanBeSkipped(canBeSkipped: Boolean): Builder {
            this.canBeSkipped = canBeSkipped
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

        fun withCanChangeResponse(canChangeResponse: Boolean): Builder {
            this.canChangeResponse = canChangeResponse
            return this
        }

        fun addOption(option: String): Builder {
            // A null flag is never treated as correct, so options added here are never part of the
            // correct answer.
            this.options.add(Pair(option, null))
            return this
        }

        /**
         * isCorrect is applicable for Quiz only!
         */
        fun addQuizOption(option: String, isCorrect: Boolean): Builder {
            this.options.add(Pair(option, isCorrect))
            return this
        }


        fun withMinLength(minLength: Long): Builder {
            this.minLength = minLength
            return this
        }

        fun withWeight(weight: Int): Builder {
            this.weight = weight
            return this
        }

        fun withMaxLength(maxLength: Long): Builder {
            this.maxLength = maxLength
            return this
        }

        fun withAnswerHidden(answerHidden: Boolean): Builder {
            this.answerHidden = answerHidden
            return this
        }

        fun build(): HMSPollQuestionBuilder {
            // Collects the 1-based positions of options flagged true, matching the numbers given
            // to the options below.
            val tempAnswers: MutableList<Int> = mutableListOf()
            val convertedPollOptions = this.options.mapIndexed { index, optionPair ->
                if (optionPair.second == true) {
                    tempAnswers.add(index + 1)
                }
                // Options are numbered from 1 in insertion order, and each gets weight 1; options
                // A, B and C become 1, 2 and 3.
                HMSPollQuestionOption(index + 1, optionPair.first, 1)
            }
            var correctAns: HMSPollQuestionAnswer? = null
            // For single choice only the first flagged option counts. With B and C flagged this
            // gives option 2, and with none flagged the answer stays null.
            if (type == HMSPollQuestionType.singleChoice) {
                tempAnswers.firstOrNull()?.let {
                    correctAns =
                        HMSPollQuestionAnswer(hidden = answerHidden, option = it)
                }
            } else if (type == HMSPollQuestionType.multiChoice) {
                // Multi choice always gets an answer object, even with an empty list; with B and C
                // flagged it holds [2, 3]. Other types leave the answer null.
                correctAns =
                    HMSPollQuestionAnswer(hidden = answerHidden, options = tempAnswers)
            }


            return HMSPollQuestionBuilder(
                duration = this.duration,
                canBeSkipped = this.canBeSkipped,
                title = this.title,
                canChangeResponse = this.canChangeResponse,
                minLength = this.minLength,
                maxLength = this.maxLength,
                negativeMarking = this.negativeMarking,
                type = this.type,
                options = convertedPollOptions,
                correctAnswer = correctAns,
                weight = this.weight
            )
        }
    }
}
