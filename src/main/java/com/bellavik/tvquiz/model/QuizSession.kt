/*
 * Serializable quiz-run state: start time, queued strings, optional current item, per-key integer
 * counts.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
data class QuizSession(
    val reason: String,
    val startedAt: Long,
    val queue: List<String>,
    val current: QuizItem? = null,
    val extraAdded: Map<String, Int> = emptyMap()
)
