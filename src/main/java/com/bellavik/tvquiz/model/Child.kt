package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/**
 * id, name and age must be present to decode; every later field has a default, so data lacking it
 * still decodes.
 */
@Serializable
data class Child(
    val id: String,
    val name: String,
    val age: Int,
    val math: MathParams? = null,
    val word: WordParams? = null,
    /**
     * 孩子被授权可见的题库 ID 列表。
     *
     * 缺省为空列表；数据中不含此字段时解码为空列表。
     */
    val bankIds: List<String> = emptyList(),
    /**
     * 孩子年级，如 "G7" / "G8" / "G9" / null。
     */
    val grade: String? = null,
    /**
     * 学期：1=上册 / 2=下册 / null。
     */
    val term: Int? = null,
    /**
     * 该孩子使用的各科目教材版本，key 为科目标识。
     *
     * 缺省为空表；数据中不含此字段时解码为空表。
     */
    val editions: Map<String, String> = emptyMap(),
)
