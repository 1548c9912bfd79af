/*
 * Holds one serializable question with text, optional image and audio, options and an integer
 * answer.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/**
 * Only id, options and answer lack defaults, so decoding fails when any is missing.
 */
@Serializable
data class BankQuestion(
    val id: String,
    val type: String = "choice",
    val text: String = "",
    val image: String? = null,
    val audio: String? = null,
    val options: List<String>,
    val answer: Int,
)
