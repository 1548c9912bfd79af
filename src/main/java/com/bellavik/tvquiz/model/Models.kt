/*
 * Shared JSON settings, the list of grade codes and two starter child profiles with their math
 * settings.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.json.Json

/** 全局 JSON */
val appJson = Json {
    // Extra keys in the input are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    // Default-valued fields such as carry and mulMax are still written out.
    encodeDefaults = true
    explicitNulls = false
}

/** 年级列表 */
val GRADES = listOf("K1", "K2", "K3", "G1", "G2", "G3", "G4", "G5", "G6")

/** 默认的两个孩子 */
fun defaultChildren(): List<Child> = listOf(
    Child(
        id = "a", name = "孩子A", age = 7,
        math = MathParams(listOf(MathOp.ADD, MathOp.SUB, MathOp.MUL), max = 100, carry = true, mulMax = 9),
    ),
    Child(
        id = "b", name = "孩子B", age = 4,
        math = MathParams(listOf(MathOp.COUNT, MathOp.COMPARE, MathOp.ADD), max = 10, carry = true),
    ),
)
