package com.bellavik.tvquiz.quiz

import kotlinx.serialization.Serializable

/** 题库目录索引。 */
@Serializable
data class Catalog(
    val schema: Int = 1,
    val updatedAt: String = "",
    val baseUrl: String,
    val banks: List<CatalogBank>,
)
