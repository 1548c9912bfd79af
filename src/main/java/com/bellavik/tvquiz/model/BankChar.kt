package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/**
 * One char entry in the question bank.
 */
@Serializable
data class BankChar(
    /** The single character. */
    val c: String,

    /** Pinyin reading of the char. */
    val py: String,

    /**
     * Words/phrases the char appears in; each entry may itself be
     * multi-character (e.g. "温柔", "一阵风").
     */
    val words: List<String> = emptyList(),

    /** Correct-answer alternatives for the char. */
    val alt: List<String>,

    /** Grade label of the char. */
    val grade: String,

    /** Term of the char; null when absent. */
    val term: Int? = null,
)
