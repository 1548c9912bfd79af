/*
 * Holds one answered quiz question for a child as a serializable value record.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/**
 * The correct flag is stored as given, not computed here from chosen and answer.
 */
@Serializable
data class AnswerRecord(
    val time: Long,
    val childId: String,
    val childName: String,
    val source: String,
    val text: String,
    val options: List<String>,
    val chosen: Int,
    val answer: Int,
    val correct: Boolean,
    val durationMs: Long,
)
