package com.bellavik.tvquiz.quiz

import kotlinx.serialization.Serializable

/** 远程题库目录条目 */
@Serializable
data class CatalogBank(
    val id: String,
    val name: String,
    val subject: String = "",
    val grades: List<String> = emptyList(),
    val term: Int? = null,
    val edition: String = "none",
    val tags: List<String> = emptyList(),
    val description: String = "",
    val version: Int,
    val kind: String = "questions",
    val count: Int = 0,
    val size: Long,
    val sha256: String,
    val url: String,
)
