package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/** 应用题等级 */
@Serializable
enum class WordLevel { L1, L2, L3, L4, EXAM, RANDOM }
