/*
 * Builds random arithmetic quiz questions from MathParams. generate picks one allowed operation
 * and hands off to a builder that samples operands within p.max. Numeric answers go through
 * numeric, which mixes the true value with three distractors, shuffles them and records the
 * answer's index. compare uses fixed symbol options instead. All randomness comes from the
 * injected Random, so a seeded instance repeats its questions, and the companion's digit checks
 * decide whether an addition carries or a subtraction borrows.
 */
package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.MathOp
import com.bellavik.tvquiz.model.MathParams
import com.bellavik.tvquiz.model.Question
import kotlin.random.Random

/**
 * 数学题生成器：程序化出题并生成干扰项。
 *
 *  - carry=false 时排除进位/退位的题目。
 *  - "比大小"用 3 个选项（>、<、=）。
 */
class MathGenerator(private val random: Random = Random.Default) {

    fun generate(p: MathParams): Question {
        val op = p.ops.random(random)
        return when (op) {
            MathOp.ADD -> add(p)
            MathOp.SUB -> sub(p)
            // When no factor pair fits the limit, mul returns null and an addition question is
            // produced instead.
            MathOp.MUL -> mul(p) ?: add(p)
            MathOp.COMPARE -> compare(p)
            MathOp.COUNT -> count(p)
        }
    }

    private fun add(p: MathParams): Question {
        // 拒绝采样：不允许进位时重抽；多次失败后兜底
        repeat(200) {
            // a lies in 1 until max and b is at most max - a, so the sum never exceeds max;
            // nextInt needs max of at least 2 here.
            val a = random.nextInt(1, p.max)
            val b = random.nextInt(1, p.max - a + 1)
            if (p.carry || !hasCarry(a, b)) {
                return numeric("$a + $b = ?", a + b, p.max)
            }
        }
        return numeric("1 + 1 = ?", 2, p.max)
    }

    private fun sub(p: MathParams): Question {
        repeat(200) {
            val a = random.nextInt(2, p.max + 1)
            // b is at least 1 and at most a, so the difference lies between 0 and a - 1.
            val b = random.nextInt(1, a + 1)
            if (p.carry || !hasBorrow(a, b)) {
                return numeric("$a - $b = ?", a - b, p.max)
            }
        }
        return numeric("2 - 1 = ?", 1, p.max)
    }

    private fun mul(p: MathParams): Question? {
        // 只在 a,b 均 <= mulMax 且积 <= max(max, 9) 时出乘法；没有可用组合时返回 null，由上游改出加法
        val pairs = (1..p.mulMax).flatMap { a -> (1..p.mulMax).map { b -> a to b } }
            .filter { (a, b) -> a * b <= p.max.coerceAtLeast(9) }
        if (pairs.isEmpty()) return null
        val (a, b) = pairs.random(random)
        // Passing max(max, a * b) keeps the distractor cap at least as large as the product.
        return numeric("$a × $b = ?", a * b, p.max.coerceAtLeast(a * b))
    }

    private fun compare(p: MathParams): Question {
        val a = random.nextInt(0, p.max + 1)
        // One draw in five forces equal operands, so "=" comes up more often than independent
        // sampling alone would give.
        val b = if (random.nextInt(5) == 0) a else random.nextInt(0, p.max + 1)
        val options = listOf(">", "<", "=")
        val answer = when {
            // The answer indices follow the order of options: 0 is ">", 1 is "<" and 2 is "=".
            a > b -> 0
            a < b -> 1
            else -> 2
        }
        return Question(
            id = "math-cmp-$a-$b",
            source = SOURCE,
            title = "选一个符号填到 ○ 里",
            text = "$a ○ $b",
            options = options,
            answer = answer
        )
    }

    private fun count(p: MathParams): Question {
        val n = random.nextInt(1, p.max.coerceAtMost(10) + 1)
        val item = COUNT_ITEMS.random(random)
        // 复用数值渲染的干扰项逻辑
        val q = numeric("", n, p.max.coerceAtMost(10).coerceAtLeast(4), minValue = 1)
        return q.copy(
            id = "math-cnt-$n",
            title = "数一数，有几个？",
            text = item.repeat(n)
        )
    }

    /** 通用数值答案 4 选 1：真值 + 3 个干扰项。 */
    private fun numeric(text: String, answer: Int, max: Int, minValue: Int = 0): Question {
        val opts = (distractors(answer, max, minValue) + answer).shuffled(random)
        // For "3 + 4 = ?" the id becomes "math-3+4", and empty text gives "math-n" plus the
        // answer.
        val id = "$SOURCE-" + text.filter { it.isDigit() || it in "+-×" }.ifEmpty { "n$answer" }
        return Question(
            id = id,
            source = SOURCE,
            text = text,
            options = opts.map { it.toString() },
            answer = opts.indexOf(answer)
        )
    }

    /** 返回 3 个与 answer 不同、不小于 minValue、不超过 max(max, answer + 当前距离) 的干扰项。 */
    internal fun distractors(answer: Int, max: Int, minValue: Int = 0): List<Int> {
        // 干扰项距离随答案规模放大；每失败 50 次把范围加倍
        val spread = (answer / 5).coerceAtLeast(3)
        val out = linkedSetOf<Int>()
        var tries = 0
        var spreadNow = spread
        while (out.size < 3) {
            val d = random.nextInt(-spreadNow, spreadNow + 1)
            val c = answer + d
            // The upper cap grows with spreadNow, so doubling eventually leaves room for three
            // distinct values; answer 40 gives spread 8 and candidates 32..48.
            if (c != answer && c >= minValue && c <= max.coerceAtLeast(answer + spreadNow)) {
                out += c
            }
            tries++
            if (tries % 50 == 0) spreadNow *= 2
        }
        return out.toList()
    }

    companion object {
        const val SOURCE = "math"

        private val COUNT_ITEMS = listOf("🍎", "⭐", "🐟", "🌸", "🚗", "🎈")

        /**
         * Each decimal column is tested on its own: for 15 + 7 the ones column gives 5 + 7 = 12,
         * so the result is true.
         */
        fun hasCarry(a: Int, b: Int): Boolean {
            var x = a; var y = b
            while (x > 0 || y > 0) {
                if (x % 10 + y % 10 >= 10) return true
                x /= 10; y /= 10
            }
            return false
        }

        fun hasBorrow(a: Int, b: Int): Boolean {
            var x = a; var y = b
            while (y > 0) {
                // For 32 - 15 the ones column compares 2 < 5, so the result is true; the loop
                // stops once y runs out of digits.
                if (x % 10 < y % 10) return true
                x /= 10; y /= 10
            }
            return false
        }
    }
}
