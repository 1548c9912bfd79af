/*
 * Serializable quiz question record; title, image and audio default to null, so serialized input
 * may omit them.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
data class Question(
    val id: String,
    val source: String,
    val title: String? = null,
    val text: String,
    val image: String? = null,
    val audio: String? = null,
    val options: List<String>,
    val answer: Int
)
