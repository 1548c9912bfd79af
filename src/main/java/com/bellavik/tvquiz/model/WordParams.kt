/*
 * Serializable word-problem settings, where a missing level falls back to RANDOM.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable data class WordParams(
    val level: WordLevel = WordLevel.RANDOM,
)
