/*
 * Defines a serializable question bank whose kind decides which of its three item lists is used.
 * Both size and validate branch on kind in the same way, and any unrecognised kind falls back to
 * the questions list. validate returns error strings instead of throwing, so a caller can show
 * every problem at once.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

/**
 * A question bank holding choice questions, poems or characters,
 * depending on its [kind].
 */
@Serializable
data class Bank(
    val id: String,
    val name: String,
    val subject: String = "",
    val version: Int = 1,
    val grades: List<String> = emptyList(),
    val term: Int? = null,
    val edition: String = "none",
    /** "questions", "poems" or "chars". */
    val kind: String = "questions",
    val questions: List<BankQuestion> = emptyList(),
    val poems: List<BankPoem> = emptyList(),
    val chars: List<BankChar> = emptyList(),
) {
    /** How many items the bank holds, whatever its kind. */
    val size: Int get() = when (kind) {
        "poems" -> poems.size
        "chars" -> chars.size
        else -> questions.size
    }

    /** Empty list means the bank is well-formed. */
    fun validate(): List<String> {
        // Errors are collected rather than thrown, so a single call reports every problem found.
        val e = mutableListOf<String>()
        // matches needs the whole id to fit, so "ab c" fails on the space and a 65-character id
        // fails on length.
        if (!ID_RE.matches(id)) e += "id must match ${ID_RE.pattern}"
        if (name.isBlank()) e += "name is blank"
        if (kind !in listOf("questions", "poems", "chars")) {
            e += "kind must be questions, poems or chars"
        }
        // Each kind-specific branch returns early, so a chars or poems bank never has its
        // questions checked.
        if (kind == "chars") {
            if (chars.isEmpty()) e += "chars is empty"
            chars.forEachIndexed { i, c ->
                if (c.c.codePointCount(0, c.c.length) != 1) e += "chars[$i]: c must be one character"
                if (c.alt.size < 3 || c.py in c.alt) e += "chars[$i]: needs 3+ wrong readings"
                if (c.grade !in GRADES) e += "chars[$i]: unknown grade ${c.grade}"
            }
            return e
        }
        if (kind == "poems") {
            if (poems.isEmpty()) e += "poems is empty"
            poems.forEachIndexed { i, p ->
                if (p.lines.size < 2 || p.lines.any { it.isBlank() }) e += "poems[$i]: needs 2+ non-empty lines"
                if (p.grade !in GRADES) e += "poems[$i]: unknown grade ${p.grade}"
            }
            return e
        }
        if (questions.isEmpty()) e += "questions is empty"
        questions.forEachIndexed { i, q ->
            if (q.type != "choice") e += "questions[$i]: only type=choice is supported"
            if (q.options.size !in 2..6) e += "questions[$i]: options must have 2..6 items"
            // answer is an index into options: with 4 options, only 0 to 3 are accepted.
            if (q.answer !in q.options.indices) e += "questions[$i]: answer out of range"
            if (q.text.isBlank() && q.image == null) e += "questions[$i]: needs text or image"
        }
        // Duplicate ids shrink the set, so ids a, b, a give 2 against 3 and the check fails.
        if (questions.map { it.id }.toSet().size != questions.size) e += "question ids must be unique"
        return e
    }

    companion object {
        val ID_RE = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
