package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/** 词汇等级 */
@Serializable
enum class WordLevel { L1, L2, L3, L4, EXAM, RANDOM }
