/*
 * Per-child math settings. validate reports every broken rule as a message instead of stopping at
 * the first one.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

// -------- 数学题 --------

@Serializable
data class MathParams(
    val ops: List<MathOp>,
    val max: Int,
    val carry: Boolean = true,
    val mulMax: Int = 9,
) {
    fun validate(): List<String> = buildList {
        if (ops.isEmpty()) add("math.ops is empty")
        // Both ranges are inclusive, so a max of 1 or 1001 is rejected.
        if (max !in 2..1000) add("math.max must be in 2..1000")
        if (mulMax !in 1..20) add("math.mulMax must be in 1..20")
    }
}
