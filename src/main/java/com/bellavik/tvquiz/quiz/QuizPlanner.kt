package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.Config
import com.bellavik.tvquiz.model.QuizSession
import com.bellavik.tvquiz.model.TogetherStyle
import com.bellavik.tvquiz.model.WatchType

/**
 * Decides which child answers the next question(s).
 *
 * It returns a whole quiz's worth of questions at once, as a queue of child ids.
 */
object QuizPlanner {

    data class Plan(val queue: List<String>, val nextTurnIndex: Int)

    fun plan(config: Config, turnIndex: Int): Plan {
        val n = config.questionsPerQuiz

        if (config.mode.type == WatchType.SINGLE) {
            // An unknown childId falls back to the first child. first() throws when there are no
            // children.
            val id = config.child(config.mode.childId)?.id ?: config.children.first().id
            return Plan(List(n) { id }, turnIndex)
        }

        val kids = config.children
        return when (config.togetherStyle) {
            TogetherStyle.EACH -> Plan(
                // Each child answers n questions, the children taking turns question by question.
                List(n * kids.size) { i -> kids[i % kids.size].id },
                turnIndex,
            )
            TogetherStyle.TURN -> {
                // floorMod keeps the index in range even for a negative turnIndex. The returned i
                // + 1 is not wrapped; the next call wraps it, so with 3 children 2 → 3 → 0.
                val i = Math.floorMod(turnIndex, kids.size)
                Plan(List(n) { kids[i].id }, i + 1)
            }
            TogetherStyle.BLOCK -> {
                // Blocks rotate so a different child starts each quiz.
                val start = Math.floorMod(turnIndex, kids.size)
                val order = List(kids.size) { kids[(start + it) % kids.size].id }
                Plan(order.flatMap { id -> List(n) { id } }, start + 1)
            }
            TogetherStyle.YOUNGEST -> {
                val youngest = kids.minBy { it.age }.id
                Plan(List(n) { youngest }, turnIndex)
            }
        }
    }

    /**
     * Adds extra questions for [childId] after a wrong answer.
     *
     * They are inserted at the *front* of the queue, so the child answers again before anyone
     * else. A non-zero [Config.maxExtraQuestions] caps the total extra questions counted per child.
     */
    fun onWrong(config: Config, session: QuizSession, childId: String): QuizSession {
        val used = session.extraAdded[childId] ?: 0
        // Zero means no cap, so every wrong answer adds the full wrongPenalty. Otherwise, with a
        // cap of 3, 2 used and a penalty of 2, the budget is 1.
        val budget = if (config.maxExtraQuestions == 0) config.wrongPenalty
        else (config.maxExtraQuestions - used).coerceIn(0, config.wrongPenalty)

        // budget + 1 entries go in, but only budget is counted in extraAdded.
        return session.copy(
            queue = List(budget + 1) { childId } + session.queue,
            extraAdded = session.extraAdded + (childId to (used + budget)),
        )
    }
}
