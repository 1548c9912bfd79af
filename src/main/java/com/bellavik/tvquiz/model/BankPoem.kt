/*
 * Holds one poem's id, title, text lines and grade, with optional author, dynasty and term.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with null defaults may be missing, but id, title, lines and grade must be
 * present.
 */
@Serializable
data class BankPoem(
    val id: String,
    val title: String,
    val author: String? = null,
    val dynasty: String? = null,
    val lines: List<String>,
    val grade: String,
    val term: Int? = null,
)
