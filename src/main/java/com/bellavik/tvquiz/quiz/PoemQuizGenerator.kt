/*
 * Builds one random multiple-choice poetry question from a bank. generate keeps the poems that
 * GradeScope places in the requested grade and term, picks one at random, and keeps only the
 * templates that usable allows for that poem and pool. build then writes the prompt and correct
 * answer and gathers up to three wrong options. question shuffles the options together with the
 * answer and records the answer's index. Every random choice goes through the one injected Random,
 * so a seeded Random repeats its output.
 */
package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.BankPoem
import com.bellavik.tvquiz.model.Question
import kotlin.random.Random

/** 诗词出题器(纯逻辑，不依赖 Android)。 */
class PoemQuizGenerator(private val random: Random = Random.Default) {

    enum class Template { NEXT, PREV, AUTHOR, SOURCE }

    /** 本次知识点范围内可用的诗词。 */
    fun eligible(poems: List<BankPoem>, grade: String?, term: Int?): List<BankPoem> =
        poems.filter { GradeScope.includes(it.grade, it.term, grade, term) }

    /** 出一道题；可用诗词或可用模板为空返回 null。 */
    fun generate(bankId: String, poems: List<BankPoem>, grade: String?, term: Int?): Question? {
        val pool = eligible(poems, grade, term)
        if (pool.isEmpty()) return null
        val poem = pool.random(random)
        val templates = Template.entries.filter { usable(it, poem, pool) }
        val t = templates.randomOrNull(random) ?: return null
        return build(bankId, t, poem, pool)
    }

    /** 模板对该诗及候选池是否可用(干扰项需足够)。 */
    fun usable(t: Template, p: BankPoem, pool: List<BankPoem>): Boolean = when (t) {
        // A line pair needs at least two lines, so that index i+1 exists.
        Template.NEXT, Template.PREV -> p.lines.size >= 2
        // This poem is in the pool, so four distinct authors leave three wrong ones for the
        // options.
        Template.AUTHOR -> p.author != null && pool.mapNotNull { it.author }.toSet().size >= 4
        Template.SOURCE -> pool.map { it.title }.toSet().size >= 4
    }

    /** 按模板 → 题面(含挖空) + 正确答案 + 若干干扰项。 */
    fun build(bankId: String, t: Template, p: BankPoem, pool: List<BankPoem>): Question {
        // 出处行：朝代 作者；民歌/乐府直接用作者字段
        val tag = p.author?.let { a ->
            if (a.contains("民歌|乐府".toRegex())) a
            else ((p.dynasty ?: "") + " " + a).trim()
        }.orEmpty()
        val source = "《${p.title}》$tag"
        return when (t) {
            Template.NEXT, Template.PREV -> {
                // nextInt(size - 1) yields 0..size-2, so i + 1 stays in range; with 4 lines, i is
                // 0, 1 or 2.
                val i = random.nextInt(p.lines.size - 1)
                // NEXT: 给第i句,答第i+1句;PREV: 给第i+1句,答第i句
                val (shown, answer) = if (t == Template.NEXT) Pair(p.lines[i], p.lines[i + 1])
                else Pair(p.lines[i + 1], p.lines[i])
                val prompt = if (t == Template.NEXT) "$source\n$shown，________"
                else "$source\n________，$shown"
                question(bankId, p, t, prompt, answer, lineDistractors(answer, p, pool))
            }
            Template.AUTHOR -> {
                val prompt = "《${p.title}》的作者是谁？"
                val wrong = pool.mapNotNull { it.author }.distinct().filter { it != p.author }
                    .shuffled(random).take(3)
                // generate only reaches AUTHOR after usable has checked author != null, so the !!
                // holds on that path.
                question(bankId, p, t, prompt, p.author!!, wrong)
            }
            Template.SOURCE -> {
                // The first line with at least five real characters is preferred as the quoted
                // text; otherwise the first line is used.
                val line = p.lines.firstOrNull { bare(it).length >= 5 } ?: p.lines.first()
                val prompt = "“$line”出自哪首诗？"
                val answer = "《${p.title}》"
                val wrong = pool.map { it.title }.distinct().filter { it != p.title }
                    .shuffled(random).take(3).map { "《$it》" }
                question(bankId, p, t, prompt, answer, wrong)
            }
        }
    }

    /** 干扰项优先选字数相同的他诗句，不足再补。 */
    private fun lineDistractors(answer: String, p: BankPoem, pool: List<BankPoem>): List<String> {
        // Lines from the chosen poem are filtered out, so a distractor never comes from the same
        // poem as the answer.
        val others = pool.filter { it !== p }.flatMap { it.lines }
            .filter { bare(it).length >= 2 }.distinct()
            .filter { it != answer && it !in p.lines }
        val same = others.filter { bare(it).length == bare(answer).length }
        val picked = (same.shuffled(random).take(3)).toMutableList()
        // Any gap is filled from lines of other lengths not already picked; a small pool can still
        // yield fewer than three.
        if (picked.size < 3) picked += others.minus(picked.toSet()).shuffled(random).take(3 - picked.size)
        return picked
    }

    private fun question(
        bankId: String, p: BankPoem, t: Template,
        text: String, answer: String, wrong: List<String>,
    ): Question {
        // distinct keeps the answer text unique, so indexOf returns its single shuffled position.
        val options = (wrong + answer).distinct().shuffled(random)
        return Question(
            id = "$bankId/${p.id}/${t.name.lowercase()}",
            source = bankId, text = text, options = options,
            answer = options.indexOf(answer),
        )
    }

    /**
     * Strips punctuation, quotes, brackets and whitespace so lengths count only verse characters,
     * e.g. "床前明月光，" gives 5.
     */
    private fun bare(s: String): String =
        s.replace(Regex("[，。？！；、：,.!?;:“”\"'‘’（）()\\s]"), "")
}
