/*
 * Draws one random character from the grade-eligible pool, then a random template that character
 * can fill, and builds a multiple-choice question with the right answer's index after shuffling.
 * Pool filtering goes through GradeScope, so a null grade yields no pool and no question.
 * Kindergarten grades (starting with "K") get only READ questions, shown without an example word.
 */
package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.BankChar
import com.bellavik.tvquiz.model.Question
import kotlin.random.Random

/**
 * Generates Chinese character pronunciation questions from a bank's character list.
 *
 * Three templates: READ picks the pinyin of a shown character; PICK picks the character for a
 * shown pinyin; FILL picks the character missing from a word, given its pinyin.
 */
class CharQuizGenerator(private val random: Random = Random.Default) {

    enum class Template { READ, PICK, FILL }

    /** Characters eligible for a child's grade; null grade = nothing eligible. */
    fun eligible(chars: List<BankChar>, grade: String?, term: Int?): List<BankChar> =
        chars.filter { GradeScope.includes(it.grade, it.term, grade, term) }

    /**
     * Returns null when nothing is eligible or the drawn character fits no template; it does not
     * retry with another character.
     */
    fun generate(bankId: String, chars: List<BankChar>, grade: String?, term: Int?): Question? {
        val pool = eligible(chars, grade, term)
        if (pool.isEmpty()) return null
        val c = pool.random(random)
        val kindy = grade?.startsWith("K") == true
        val candidates = if (kindy) listOf(Template.READ) else Template.entries.toList()
        val templates = candidates.filter { usable(it, c, pool) }
        if (templates.isEmpty()) return null
        return build(bankId, templates.random(random), c, pool, kindy)
    }

    /**
     * READ needs at least three entries in c.alt. PICK and FILL need at least three other distinct
     * characters in the pool with a different pinyin, so three wrong answers can always be taken.
     */
    fun usable(t: Template, c: BankChar, pool: List<BankChar>): Boolean = when (t) {
        Template.READ -> c.alt.size >= 3
        Template.PICK -> otherReadings(c, pool).size >= 3
        Template.FILL -> c.words.isNotEmpty() && otherReadings(c, pool).size >= 3
    }

    fun build(bankId: String, t: Template, c: BankChar, pool: List<BankChar>, kindy: Boolean = false): Question {
        return when (t) {
            Template.READ -> {
                val word = c.words.randomOrNull(random)
                val text = when {
                    kindy -> "${c.c}\n这个字怎么读？"
                    word != null -> "${c.c}（${word}）\n这个字怎么读？"
                    else -> "${c.c}\n这个字怎么读？"
                }
                question(bankId, c, t, text, c.py, c.alt.shuffled(random).take(3))
            }
            Template.PICK -> question(bankId, c, t,
                c.py, c.c,
                otherReadings(c, pool).shuffled(random).take(3))
            Template.FILL -> {
                val word = c.words.random(random)
                // Every occurrence of the character in the word becomes a gap.
                val gap = word.replace(c.c, "＿")
                question(bankId, c, t, "$gap（${c.py}）\n＿里填哪个字？", c.c,
                    otherReadings(c, pool).shuffled(random).take(3))
            }
        }
    }

    /**
     * Skipping characters with the same pinyin keeps homophones out of the wrong answers for PICK
     * and FILL.
     */
    private fun otherReadings(c: BankChar, pool: List<BankChar>) =
        pool.filter { it.c != c.c && it.py != c.py }.map { it.c }.distinct()

    private fun question(bankId: String, c: BankChar, t: Template, text: String, answer: String, wrong: List<String>): Question {
        // distinct() drops a wrong option equal to the answer, so there can be fewer than four
        // options. The answer index is read after the shuffle.
        val options = (wrong + answer).distinct().shuffled(random)
        return Question(
            id = "$bankId/${c.c}/${t.name.lowercase()}",
            source = bankId,
            text = text,
            audio = "audio/f-${c.c}",
            options = options,
            answer = options.indexOf(answer),
        )
    }
}
