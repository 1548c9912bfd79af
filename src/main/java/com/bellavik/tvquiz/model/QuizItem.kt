/*
 * Pairs a child id and a Long shownAt with a nested serializable Question, stored as one record.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
data class QuizItem(
    val childId: String,
    val question: Question,
    val shownAt: Long
)
