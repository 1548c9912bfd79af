/*
 * Cuts a config down to the free edition: one single-watch, math-only child.
 */
package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.Config
import com.bellavik.tvquiz.model.MathOp
import com.bellavik.tvquiz.model.MathParams
import com.bellavik.tvquiz.model.WatchMode
import com.bellavik.tvquiz.model.WatchType

/** Free-edition crop: one math-only single-watch child. */
object Edition {
    val FALLBACK_MATH = MathParams(listOf(MathOp.ADD), 10)

    fun freeConfig(c: Config): Config {
        // In SINGLE mode the watched child is kept, or the first child if no child has that id.
        // Any other mode keeps the first child.
        val keep = if (c.mode.type == WatchType.SINGLE) c.child(c.mode.childId) ?: c.children.first() else c.children.first()
        val k = keep.copy(math = keep.math ?: FALLBACK_MATH, word = null, bankIds = emptyList()) // math-only invariant
        return c.copy(mode = WatchMode(WatchType.SINGLE, k.id), children = listOf(k))
    }
}
