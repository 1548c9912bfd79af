/*
 * Builds Chinese arithmetic word problems and turns them into four-option multiple-choice Question
 * objects. generate resolves RANDOM to a concrete level by weight, draws a problem type from that
 * level's weights, and passes it to problem(). problem() keeps calling the type's generator
 * through raw() until story-repeat rules pass, then records the story in per-type and global
 * history. toQuestion picks three distractors from the problem's likely mistakes and fills any gap
 * with values near the answer. Every random choice goes through the injected random, and the story
 * history lives on the instance, so output depends on both the seed and the earlier calls.
 */
package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.Question
import com.bellavik.tvquiz.model.WordLevel
import kotlin.random.Random

// 应用题生成器：按 WordLevel 的权重抽取题型，生成题干、答案和干扰项。
class WordProblemGenerator(
    private val random: Random = Random.Default,
) {
    // 各级别的题型（EXAM 含全部 14 种）+ 权重；RANDOM=30/25/22/15/8
    companion object {

        /**
         * Copied into Question.source for every question this class builds.
         */
        const val SOURCE = "word"

        /**
         * Each key here must match a branch in raw(), or error() throws. The linkedMapOf order
         * matters because generate indexes the keys list with an index drawn from the values list.
         * Every level here sums to 100, but weighted() only needs a positive total. RANDOM has no
         * entry, so generate must resolve it before it calls getValue.
         */
        val LEVEL_WEIGHTS: Map<WordLevel, Map<String, Int>> = mapOf(
            WordLevel.L1 to linkedMapOf(
                "add" to 50,
                "sub" to 50,
            ),
            WordLevel.L2 to linkedMapOf(
                "add" to 36,
                "sub" to 35,
                "add3" to 10,
                "sub3" to 9,
                "mix" to 10,
            ),
            WordLevel.L3 to linkedMapOf(
                "add" to 34,
                "sub" to 33,
                "mul" to 18,
                "div" to 15,
            ),
            WordLevel.L4 to linkedMapOf(
                "add" to 28,
                "sub" to 27,
                "add3" to 6,
                "sub3" to 6,
                "mix" to 7,
                "mul" to 12,
                "div" to 9,
                "muladd" to 5,
            ),
            WordLevel.EXAM to linkedMapOf(
                "add" to 16,
                "sub" to 16,
                "add3" to 7,
                "sub3" to 7,
                "mix" to 8,
                "mul" to 10,
                "div" to 10,
                "muladd" to 5,
                "mulsub" to 5,
                "addmul" to 4,
                "submul" to 4,
                "divadd" to 4,
                "divsub" to 4,
                "miss" to 10,
            ),
        )
        /**
         * Parallel to RANDOM_WEIGHTS: the index weighted() returns for the weights is used on this
         * list. For example, L1 comes up 30 times in 100 and EXAM 8 times in 100.
         */
        val RANDOM_LEVELS = listOf(WordLevel.L1, WordLevel.L2, WordLevel.L3, WordLevel.L4, WordLevel.EXAM)
        val RANDOM_WEIGHTS = listOf(30, 25, 22, 15, 8)

        /**
         * EXAM's 14 keys in insertion order, which covers every type raw() accepts.
         */
        val TYPES = LEVEL_WEIGHTS.getValue(WordLevel.EXAM).keys.toList()
        /**
         * Cap on the global recent-story deque that problem() trims after each accept.
         */
        private const val RECENT = 4
    }

    // 去重：按题型记上一个 story，并记全局最近 4 个 story
    private val recent = ArrayDeque<String>()
    /**
     * Keyed by type, while recent is shared across all types, so a story string can block a repeat
     * under either rule.
     */
    private val lastStory = LinkedHashMap<String, String>()

    // ===== 语料 =====
    private data class Act(val lead: String, val verb: String, val unit: String)

    /**
     * lead already holds the verb plus 了 for the opening clause, while verb alone fills the
     * "比…多/少{verb}" and "{verb}了" phrases.
     */
    private val acts =
        listOf(
            Act("跳绳跳了", "跳", "下"),
            Act("拍球拍了", "拍", "下"),
            Act("踢毽子踢了", "踢", "下"),
            Act("折纸鹤折了", "折", "只"),
            Act("做口算做了", "做", "道"),
            Act("写大字写了", "写", "个"),
            Act("背单词背了", "背", "个"),
            Act("跑步跑了", "跑", "圈"),
        )
    /**
     * twoTrees loops until it draws two different entries, so this list needs at least two
     * distinct names.
     */
    private val trees = listOf("桃树", "梨树", "苹果树", "杏树", "柳树", "松树", "樟树")

    private data class Pack(val container: String, val item: String, val unit: String)

    private val packs =
        listOf(
            Pack("盒", "彩笔", "支"),
            Pack("袋", "糖", "颗"),
            Pack("盒", "鸡蛋", "个"),
            Pack("包", "饼干", "块"),
            Pack("箱", "苹果", "个"),
            Pack("盒", "牛奶", "瓶"),
            Pack("捆", "铅笔", "支"),
            Pack("袋", "橘子", "个"),
            Pack("盘", "饺子", "个"),
            Pack("篮", "鸡蛋", "个"),
        )

    /**
     * come and go are the arrive and leave verbs used by the come, leave, come2, leave2 and miss
     * stories.
     */
    private data class Mover(val thing: String, val unit: String, val place: String, val come: String, val go: String)

    private val movers =
        listOf(
            Mover("小鸟", "只", "树上", "飞来", "飞走"),
            Mover("小鸭", "只", "河里", "游来", "游走"),
            Mover("汽车", "辆", "停车场里", "开来", "开走"),
            Mover("金鱼", "条", "鱼缸里", "放进", "捞出"),
            Mover("苹果", "个", "篮子里", "放进", "拿走"),
            Mover("故事书", "本", "书架上", "放上", "借走"),
            Mover("气球", "个", "商店里", "运来", "卖出"),
            Mover("蝴蝶", "只", "花丛里", "飞来", "飞走"),
            Mover("小兔", "只", "草地上", "跑来", "跑走"),
            Mover("小朋友", "个", "操场上", "跑来", "走"),
            Mover("小羊", "只", "山坡上", "跑来", "跑走"),
            Mover("鸡蛋", "个", "盒子里", "放进", "拿出"),
            Mover("西瓜", "个", "车上", "装上", "卸下"),
            Mover("小船", "条", "湖面上", "划来", "划走"),
        )

    private data class Own(val thing: String, val unit: String)

    private val owns =
        listOf(
            Own("贴纸", "张"),
            Own("邮票", "张"),
            Own("卡片", "张"),
            Own("铅笔", "支"),
            Own("彩笔", "支"),
            Own("糖", "颗"),
            Own("玻璃球", "颗"),
            Own("故事书", "本"),
            Own("画片", "张"),
            Own("贝壳", "个"),
            Own("小红花", "朵"),
            Own("树叶书签", "张"),
        )

    private val places = listOf("果园里", "公园里", "学校里", "小区里", "路边")
    /**
     * twoNames loops until it gets two different names, so this list needs at least two distinct
     * entries.
     */
    private val names = listOf("小明", "小红", "小华", "小军", "小丽", "小刚", "小芳", "小东", "小兰", "小强", "乐乐", "丁丁", "笑笑", "冬冬")

    /**
     * A concrete level goes straight to its weight table. RANDOM first picks one of the five
     * levels with RANDOM_WEIGHTS.
     */
    fun generate(level: WordLevel): Question {
        val lv =
            if (level == WordLevel.RANDOM) {
                RANDOM_LEVELS[weighted(RANDOM_WEIGHTS)]
            } else {
                level
            }
        val weights = LEVEL_WEIGHTS.getValue(lv)
        // keys and values come from the same LinkedHashMap, so the same index points to a type and
        // to its weight.
        val type = weights.keys.toList()[weighted(weights.values.toList())]
        return toQuestion(problem(type))
    }

    // 结构化题目：情境 story + 算式 form + 题干、单位、答案和易错值
    data class Problem(
        val type: String,
        val story: String, // 情境：come/leave/both/given/trees/packs/rows/each/…
        val form: String, // 式：a+b / a+b-c / c+b*a / a/b+c …
        val text: String,
        val unit: String,
        val answer: Int,
        val mistakes: List<Int>, // 心算易错值（凑不齐由 toQuestion 补）
    )

    fun problem(type: String): Problem {
        // 去重：同型 story 不连重；前 9 次重抽还避开最近 4 个 story；最多重抽 50 次
        var p = raw(type)
        var g = 0
        /**
         * Once g reaches 50 the last draw is kept even if it still repeats. For example, a type
         * whose generator always returns one story keeps that repeat after the limit.
         */
        while (g < 50 && (p.story == lastStory[type] || (g + 1 < 10 && p.story in recent))) {
            p = raw(type)
            g++
        }
        /**
         * History is written only for the problem actually returned, and rejected redraws leave no
         * trace.
         */
        lastStory[type] = p.story
        recent.addLast(p.story)
        /**
         * Keeps only the latest RECENT stories, with the oldest dropped first.
         */
        while (recent.size > RECENT) recent.removeFirst()
        return p
    }

    private fun raw(type: String): Problem {
        // Maps each type key to its generator. Any key not listed makes error() throw an
        // IllegalStateException.
        return when (type) {
            "add" -> add()
            "sub" -> sub()
            "mul" -> mul()
            "div" -> div()
            "add3" -> add3()
            "sub3" -> sub3()
            "mix" -> mix()
            "muladd" -> mulAdd()
            "mulsub" -> mulSub()
            "addmul" -> addMul()
            "submul" -> subMul()
            "divadd" -> divAdd()
            "divsub" -> divSub()
            "miss" -> missing()
            else -> error("unknown type $type")
        }
    }

    // Problem → Question：3 个干扰项 + 正确答案，打乱顺序
    fun toQuestion(p: Problem): Question {
        // The insertion-ordered set drops duplicate mistakes and keeps their order, so take(3)
        // prefers the earliest ones. Negative values and any value equal to the answer are
        // skipped.
        val wrong = LinkedHashSet<Int>()
        for (m in p.mistakes) if (m >= 0 && m != p.answer) wrong.add(m)
        // Tops up the list with answer+1, answer-1, answer+2 and so on. For example, answer 1 with
        // no usable mistakes gives {2, 0, 3}, because -1 is filtered out. The loop always ends,
        // since answer+k grows with each k.
        var k = 1
        while (wrong.size < 3) {
            val c = listOf(p.answer + k, p.answer - k).filter { it >= 0 && it != p.answer }
            for (v in c) if (wrong.size < 3) wrong.add(v)
            k++
        }
        // The answer is never in wrong, so indexOf finds exactly one position for answer.
        val choices = (wrong.take(3) + p.answer).shuffled(random)
        // The id uses only type, story and answer, so two problems with different numbers but the
        // same answer share an id. Each option reads "value unit", and answer is the index of the
        // correct value after shuffling.
        return Question(
            id = "word-${p.type}-${p.story}-${p.answer}",
            source = SOURCE,
            text = p.text,
            options = choices.map { "$it ${p.unit}" },
            answer = choices.indexOf(p.answer),
        )
    }

    // ===== 14 种应用题 =====
    private fun twoNames(): Pair<String, String> {
        val a = names.random(random)
        var b = names.random(random)
        while (b == a) b = names.random(random)
        return a to b
    }

    private fun add(): Problem {
        // b runs up to 100-a, so the sum stays within 23..100. For example, a=88 allows b in
        // 2..12.
        val a = rnd(21, 88)
        val b = rnd(2, 100 - a)
        val ans = a + b
        val (n1, n2) = twoNames()
        // a-b can be negative when b>a, and toQuestion then drops it.
        val mk = listOf(a - b, ans + 10, ans - 10, ans + 1)
        // rnd is inclusive, so this picks one of five stories, and else means 4.
        return when (rnd(0, 4)) {
            0 -> {
                val m = movers.random(random)
                P("add", "come", "a+b", "${m.place}有 $a ${m.unit}${m.thing}，又${m.come} $b ${m.unit}，现在有多少${m.unit}？", m.unit, ans, mk)
            }
            1 -> {
                val o = owns.random(random)
                P("add", "both", "a+b", "${n1}有 $a ${o.unit}${o.thing}，${n2}有 $b ${o.unit}，两人一共有多少${o.unit}？", o.unit, ans, mk)
            }
            2 -> {
                val o = owns.random(random)
                P("add", "given", "a+b", "${n1}有 $a ${o.unit}${o.thing}，${n2}又送给${n1} $b ${o.unit}，${n1}现在有多少${o.unit}？", o.unit, ans, mk)
            }
            3 -> {
                val t = act()
                P("add", "more", "a+b", "${n1}${t.lead} $a ${t.unit}，${n2}比${n1}多${t.verb} $b ${t.unit}，${n2}${t.verb}了多少${t.unit}？", t.unit, ans, mk)
            }
            else -> {
                val (t1, t2) = twoTrees()
                val pl = places.random(random)
                P("add", "trees", "a+b", "${pl}有${t1} $a 棵，${t2}比${t1}多 $b 棵，${t2}有多少棵？", "棵", ans, mk)
            }
        }
    }

    private fun sub(): Problem {
        // b ≤ a-1 keeps the answer at least 1.
        val a = rnd(21, 99)
        val b = rnd(2, a - 1)
        val ans = a - b
        val (n1, n2) = twoNames()
        val mk = listOf(a + b, ans + 10, ans - 10, ans - 1)
        return when (rnd(0, 4)) {
            0 -> {
                val m = movers.random(random)
                P("sub", "leave", "a-b", "${m.place}有 $a ${m.unit}${m.thing}，${m.go}了 $b ${m.unit}，还剩多少${m.unit}？", m.unit, ans, mk)
            }
            1 -> {
                val o = owns.random(random)
                val give = listOf("送给同学", "用掉", "分给弟弟").random(random)
                P("sub", "used", "a-b", "${n1}有 $a ${o.unit}${o.thing}，${give} $b ${o.unit}，还剩多少${o.unit}？", o.unit, ans, mk)
            }
            2 -> {
                val t = act()
                P("sub", "less", "a-b", "${n1}${t.lead} $a ${t.unit}，${n2}比${n1}少${t.verb} $b ${t.unit}，${n2}${t.verb}了多少${t.unit}？", t.unit, ans, mk)
            }
            3 -> {
                // Destructures a four-string list by position: thing, unit, done verb and the
                // not-done verb.
                val (thing, unit, done, rest) =
                    listOf(
                        listOf("一本书", "页", "看了", "没看"),
                        listOf("一套拼图", "块", "拼好了", "没拼"),
                        listOf("一条小路", "米", "扫了", "没扫"),
                        listOf("一盒珠子", "颗", "串好了", "没串"),
                    ).random(random)
                P("sub", "todo", "a-b", "${thing}有 $a ${unit}，${n1}已经${done} $b ${unit}，还有多少${unit}${rest}？", unit, ans, mk)
            }
            else -> {
                val o = owns.random(random)
                P("sub", "diff", "a-b", "${n1}有 $a ${o.unit}${o.thing}，${n2}有 $b ${o.unit}，${n1}比${n2}多多少${o.unit}？", o.unit, ans, mk)
            }
        }
    }

    /**
     * Both factors are 2..9, so answers come from the times table, 4..81.
     */
    private fun mul(): Problem {
        val a = rnd(2, 9)
        val b = rnd(2, 9)
        val ans = a * b
        val kind = rnd(0, 2)
        val mk = listOf(a + b, ans + a, ans - b, ans + 1)
        return when (kind) {
            0 -> {
                val k = packs.random(random)
                val n = names.random(random)
                P("mul", "packs", "a*b", "每${k.container}有 $a ${k.unit}${k.item}，${n}买了 $b ${k.container}，一共有多少${k.unit}？", k.unit, ans, mk)
            }
            1 -> {
                val (row, who) = listOf("排" to "同学", "组" to "小朋友", "行" to "小树苗").random(random)
                val u = if (who == "小树苗") "棵" else "个"
                P("mul", "rows", "a*b", "每${row}有 $a ${u}$who，有 $b $row，一共有多少${u}$who？", u, ans, mk)
            }
            else -> {
                val (one, part, unit) = listOf(Triple("一张桌子", "椅子", "把"), Triple("一辆小汽车", "轮子", "个"), Triple("一只小兔", "胡萝卜", "根"), Triple("一个花瓶", "花", "朵")).random(random)
                // Drops the leading character, so "一张桌子" becomes "张桌子" and the text reads like "3
                // 张桌子".
                val one2 = one.substring(1)
                P("mul", "each", "a*b", "${one}配 $a ${unit}$part，${b} ${one2}一共要多少${unit}$part？", unit, ans, mk)
            }
        }
    }

    private fun div(): Problem {
        // total is built as b*q, so the division is always exact and the answer is q, in 2..9.
        val b = rnd(2, 9)
        val q = rnd(2, 9)
        val total = b * q
        val k = packs.random(random)
        val n = names.random(random)
        val mk = listOf(total - b, b, q + 1, q - 1)
        val kind = rnd(0, 3)
        return when (kind) {
            0 -> {
                val (who, each) = listOf(Pair("个小朋友", "每人"), Pair("位同学", "每人"), Pair("个小组", "每组"), Pair("个好朋友", "每人")).random(random)
                P("div", "share", "a/b", "${n}把 $total ${k.unit}${k.item}平均分给 $b $who，${each}分到几${k.unit}？", k.unit, q, mk)
            }
            // The answer unit here is the container, because the question asks how many
            // containers.
            1 -> P("div", "group", "a/b", "$total ${k.unit}${k.item}，每 $b ${k.unit}装一${k.container}，可以装几${k.container}？", k.container, q, mk)
            2 -> {
                val dish = listOf("盘子", "篮子", "盒子", "袋子", "碗").random(random)
                P("div", "plates", "a/b", "把 $total ${k.unit}${k.item}平均放在 $b 个${dish}里，每个${dish}放几${k.unit}？", k.unit, q, mk)
            }
            else -> {
                val (who, unit) = listOf(Pair("同学", "组"), Pair("小朋友", "队"), Pair("队员", "队"), Pair("游客", "组")).random(random)
                P("div", "team", "a/b", "$total 名$who，每 $b 人一$unit，可以分成几$unit？", unit, q, mk)
            }
        }
    }

    private fun add3(): Problem {
        // 和限制在 20..100，最多重抽 60 次
        var g = 0
        var a: Int
        var b: Int
        var c: Int
        // Each addend is 5..40, so the sum can fall anywhere in 15..120. After 60 tries the last
        // triple is kept even if its sum is out of range.
        do {
            a = rnd(5, 40)
            b = rnd(5, 40)
            c = rnd(5, 40)
        } while ((a + b + c > 100 || a + b + c < 20) && ++g < 60)
        val ans = a + b + c
        val mk = listOf(a + b, b + c, ans + 10, ans - 10)
        val kind = rnd(0, 2)
        return when (kind) {
            0 -> {
                val t = act()
                val n = names.random(random)
                P("add3", "day", "a+b+c", "${n}上午${t.lead} $a ${t.unit}，下午${t.verb}了 $b ${t.unit}，晚上又${t.verb}了 $c ${t.unit}，一共${t.verb}了多少${t.unit}？", t.unit, ans, mk)
            }
            1 -> P("add3", "classes", "a+b+c", "一班有 $a 人，二班有 $b 人，三班有 $c 人，三个班一共有多少人？", "人", ans, mk)
            else -> {
                val m = movers.random(random)
                P("add3", "come2", "a+b+c", "${m.place}有 $a ${m.unit}${m.thing}，先${m.come} $b ${m.unit}，又${m.come} $c ${m.unit}，现在有多少${m.unit}？", m.unit, ans, mk)
            }
        }
    }

    private fun sub3(): Problem {
        var g = 0
        var a: Int
        var b: Int
        var c: Int
        do {
            // With b+c up to 80 and a as low as 45, the result can go negative. For example,
            // 45-40-40 is negative, hence the retry and clamp.
            a = rnd(45, 99)
            b = rnd(4, 40)
            c = rnd(4, 40)
        } while (a - b - c < 0 && ++g < 60)
        // The fallback sets the answer to 0. Here c=a-b is still at least 5, because a≥45 and
        // b≤40.
        if (a - b - c < 0) c = a - b
        val ans = a - b - c
        // The mistakes cover stopping after one step (a-b) and adding c instead of subtracting
        // (a-b+c).
        val mk = listOf(a - b, a - b + c, ans + 10, ans + 1)
        val kind = rnd(0, 2)
        return when (kind) {
            0 -> {
                val m = movers.random(random)
                P("sub3", "leave2", "a-b-c", "${m.place}有 $a ${m.unit}${m.thing}，先${m.go} $b ${m.unit}，又${m.go} $c ${m.unit}，还剩多少${m.unit}？", m.unit, ans, mk)
            }
            1 -> {
                val n = names.random(random)
                val (x, y) = listOf(Pair("书", "笔"), Pair("本子", "尺子"), Pair("水果", "面包")).random(random)
                P("sub3", "money", "a-b-c", "${n}有 $a 元，买${x}花了 $b 元，买${y}花了 $c 元，还剩多少元？", "元", ans, mk)
            }
            else -> {
                val k = packs.random(random)
                P("sub3", "sold", "a-b-c", "店里有 $a ${k.unit}${k.item}，上午卖出 $b ${k.unit}，下午卖出 $c ${k.unit}，还剩多少${k.unit}？", k.unit, ans, mk)
            }
        }
    }

    private fun mix(): Problem {
        val (vehicle, unit) = listOf(Pair("公交车", "人"), Pair("船", "人"), Pair("电梯", "人")).random(random)
        // A coin flip picks boarding-then-leaving or leaving-then-boarding.
        return if (random.nextBoolean()) {
            val a = rnd(11, 70)
            // a+b stays at most 100, and c ≤ a+b keeps the answer non-negative. For example, a=70,
            // b=30, c=100 gives 0.
            val b = rnd(5, 100 - a)
            val c = rnd(5, a + b)
            val ans = a + b - c
            P("mix", "upDown", "a+b-c", "${vehicle}上有 $a 人，先上来 $b 人，又下去 $c 人，现在有多少人？", unit, ans, listOf(a + b, a + b + c, ans + 10, ans - 1))
        } else {
            val a = rnd(20, 90)
            val b = rnd(5, a)
            // b ≤ a keeps a-b ≥ 0, and c ≤ 100-(a-b) caps the answer at 100.
            val c = rnd(5, 100 - (a - b))
            val ans = a - b + c
            P("mix", "downUp", "a-b+c", "${vehicle}上有 $a 人，先下去 $b 人，又上来 $c 人，现在有多少人？", unit, ans, listOf(a - b, a - b - c, ans + 10, ans + 1))
        }
    }

    private fun mulAdd(): Problem {
        // 先乘后加：b 份每份 a 个，再加散装 c 个
        val a = rnd(2, 9)
        val b = rnd(2, 9)
        val p = a * b
        // p is at most 81, so 100-p is at least 19 and the total never passes 100.
        val c = rnd(2, minOf(30, 100 - p))
        val ans = p + c
        val k = packs.random(random)
        val n = names.random(random)
        return P("muladd", "packsPlus", "a*b+c", "每${k.container}有 $a ${k.unit}${k.item}，${n}买了 $b ${k.container}，又买了 $c ${k.unit}散装的，一共买了多少${k.unit}？", k.unit, ans, listOf(p, a + b + c, ans + 10, ans - 1))
    }

    private fun mulSub(): Problem {
        val a = rnd(2, 9)
        val b = rnd(2, 9)
        val p = a * b
        // p is at least 4, so c falls in 1..p-1 and the answer is at least 1.
        val c = rnd(1, maxOf(1, p - 1))
        val ans = p - c
        val k = packs.random(random)
        val used = listOf("吃掉", "分给同学", "送出").random(random)
        return P("mulsub", "packsMinus", "a*b-c", "每${k.container}有 $a ${k.unit}${k.item}，买了 $b ${k.container}，${used} $c ${k.unit}，还剩多少${k.unit}？", k.unit, ans, listOf(p, p + c, ans + 10, ans + 1))
    }

    private fun addMul(): Problem {
        // 原有 c 个，再加 b 份每份 a 个
        val a = rnd(2, 9)
        val b = rnd(2, 9)
        val p = a * b
        // Same bounds as mulAdd: c is at most min(30, 100-p), so c+p ≤ 100.
        val c = rnd(2, minOf(30, 100 - p))
        val ans = c + p
        val n = names.random(random)
        val k = packs.random(random)
        return P("addmul", "havePlusPacks", "c+b*a", "${n}原来有 $c ${k.unit}${k.item}，又买了 $b ${k.container}，每${k.container} $a ${k.unit}，现在一共有多少${k.unit}？", k.unit, ans, listOf(c + a + b, p, ans + 10, ans - 1))
    }

    private fun subMul(): Problem {
        // 带 c 元，买 b 件每件 a 元，求剩余
        val a = rnd(2, 9)
        val b = rnd(2, 9)
        val p = a * b
        // Money carried is above the cost p, so the change is 1..40. For example, p=81 gives c in
        // 82..99.
        val c = rnd(p + 1, minOf(99, p + 40))
        val ans = c - p
        val n = names.random(random)
        val (thing, u) = listOf(Pair("本子", "本"), Pair("铅笔", "支"), Pair("贴纸", "张"), Pair("小面包", "个"), Pair("钥匙扣", "个"), Pair("风筝", "只")).random(random)
        return P("submul", "moneyLeft", "c-b*a", "${n}带了 $c 元，买了 $b ${u}${thing}，每${u} $a 元，还剩多少元？", "元", ans, listOf(c - a - b, p, ans + 10, ans + 1))
    }

    private fun divAdd(): Problem {
        // 先除后加：平均分得 q 个，再得到 c 个
        val b = rnd(2, 9)
        val q = rnd(2, 9)
        val total = b * q
        // q is at most 9, so this bound is always 2..40 and the answer stays at most 49.
        val c = rnd(2, minOf(40, 100 - q))
        val ans = q + c
        val k = packs.random(random)
        val n = names.random(random)
        return P("divadd", "sharePlus", "a/b+c", "把 $total ${k.unit}${k.item}平均分给 $b 个小朋友，${n}分到一份后，又得到 $c ${k.unit}，${n}现在有多少${k.unit}？", k.unit, ans, listOf(q, total + c, ans + 1, ans - 1))
    }

    private fun divSub(): Problem {
        // 先除后减：平均分得 q 个，再用掉 c 个
        val b = rnd(2, 9)
        val q = rnd(2, 9)
        val total = b * q
        // c is under q, so at least 1 remains. For example, q=2 forces c=1.
        val c = rnd(1, maxOf(1, q - 1))
        val ans = q - c
        val k = packs.random(random)
        val n = names.random(random)
        val used = listOf("吃了", "送出", "用掉").random(random)
        return P("divsub", "shareMinus", "a/b-c", "把 $total ${k.unit}${k.item}平均分给 $b 个小朋友，${n}分到一份后${used} $c ${k.unit}，还剩多少${k.unit}？", k.unit, ans, listOf(q, q + c, total - c, ans + 1))
    }

    private fun missing(): Problem {
        // 求未知数 x
        val m = movers.random(random)
        val o = owns.random(random)
        val n = names.random(random)
        // Picks one of four unknown-value forms. Each passes three mistakes, and negative ones
        // such as r-b are dropped later.
        val kind = rnd(0, 3)
        return when (kind) {
            0 -> {
                val b = rnd(2, 20)
                // r > b makes the original amount x = r-b at least 1.
                val r = rnd(b + 1, 100)
                val x = r - b
                P("miss", "cameBefore", "x+b=r", "${m.place}原来有一些${m.thing}，又${m.come} $b ${m.unit}后，一共有 $r ${m.unit}。原来有多少${m.unit}？", m.unit, x, listOf(r + b, x + 10, x - 1))
            }
            1 -> {
                val a = rnd(2, 20)
                val r = rnd(a + 1, 100)
                val x = r - a
                P("miss", "gotHowMany", "a+x=r", "${n}有 $a ${o.unit}${o.thing}，妈妈又给了一些，现在有 $r ${o.unit}。妈妈给了多少${o.unit}？", o.unit, x, listOf(r + a, x + 10, x + 1))
            }
            2 -> {
                val r = rnd(2, 80)
                val b = rnd(1, 20)
                // x can reach 100 (80+20). The answer is the original amount, not the remainder.
                val x = r + b
                P("miss", "hadBefore", "x-b=r", "${n}有一些${o.thing}，送给同学 $b ${o.unit}后，还剩 $r ${o.unit}。${n}原来有多少${o.unit}？", o.unit, x, listOf(r - b, x + 10, x - 1))
            }
            else -> {
                val a = rnd(20, 99)
                // r ≤ a-1 makes the number that left, x = a-r, at least 1.
                val r = rnd(1, a - 1)
                val x = a - r
                P("miss", "goneHowMany", "a-x=r", "${m.place}有 $a ${m.unit}${m.thing}，${m.go}了一些后，还剩 $r ${m.unit}。${m.go}了多少${m.unit}？", m.unit, x, listOf(a + r, x + 10, x + 1))
            }
        }
    }

    // ---- 辅助 ----
    private fun P(type: String, story: String, form: String, text: String, unit: String, answer: Int, mistakes: List<Int>) = Problem(type, story, form, text, unit, answer, mistakes)

    private fun act() = acts.random(random)

    private fun twoTrees(): Pair<String, String> {
        val a = trees.random(random)
        var b = trees.random(random)
        while (b == a) b = trees.random(random)
        return a to b
    }

    // 闭区间 [a, b] 随机整数；b≤a 时返回 a
    private fun rnd(
        a: Int,
        b: Int,
    ): Int = if (b <= a) a else random.nextInt(a, b + 1)

    /**
     * Draws r in 0..sum-1 and subtracts weights in order until r goes negative. For example, with
     * 30, 25, 22, 15, 8 and r=54, it is 24 after the first weight and -1 after the second, so it
     * returns index 1. A zero weight is never picked, and a total of 0 makes nextInt throw.
     */
    private fun weighted(ws: List<Int>): Int {
        var r = random.nextInt(ws.sum())
        for (i in ws.indices) {
            r -= ws[i]
            if (r < 0) return i
        }
        return ws.lastIndex
    }
}
