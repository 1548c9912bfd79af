/*
 * Holds the quiz settings as a serializable value in which every field has a default, so a missing
 * field falls back to it. validate gathers every rule violation as a message instead of throwing,
 * and child looks children up by id.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val tvName: String = "",
    val intervalSec: Int = 900,
    val questionsPerQuiz: Int = 1,
    val wrongPenalty: Int = 1,
    val maxExtraQuestions: Int = 0,
    val mode: WatchMode = WatchMode(),
    val togetherStyle: TogetherStyle = TogetherStyle.EACH,
    val children: List<Child> = defaultChildren(),
    val catalogUrl: String = "https://quiz-catalog.example/raw/main/catalog.json",
) {
    /**
     * Takes the first match, so with duplicate ids the later children are unreachable; validate
     * reports that case.
     */
    fun child(id: String?): Child? = children.firstOrNull { it.id == id }

    /**
     * An empty result means the config is valid; checks never stop early.
     */
    fun validate(): List<String> {
        val errors = mutableListOf<String>()
        if (tvName.length > 16) errors.add("tvName must be at most 16 characters")
        if (intervalSec < 10) errors.add("intervalSec must be >= 10")
        if (questionsPerQuiz < 1) errors.add("questionsPerQuiz must be >= 1")
        if (wrongPenalty < 0) errors.add("wrongPenalty must be >= 0")
        if (maxExtraQuestions < 0) errors.add("maxExtraQuestions must be >= 0")
        if (!catalogUrl.matches(Regex("https?://\\S+"))) errors.add("catalogUrl must be an http(s) URL")
        if (children.isEmpty()) errors.add("children must not be empty")
        val ids = children.map { it.id }
        // Ids [a, a, b] give a set of 2 against 3 children.
        if (ids.toSet().size != children.size) errors.add("children ids must be unique")
        children.forEach { c ->
            if (c.name.isBlank()) errors.add("child ${c.id}: name is blank")
            // Nested math messages get the child id as a prefix.
            c.math?.let { errors += it.validate().map { msg -> "child ${c.id}: $msg" } }
            if (c.grade != null && c.grade !in GRADES) errors.add("child ${c.id}: grade must be one of ${GRADES.joinToString()}")
            if (c.term != null && c.term !in 1..2) errors.add("child ${c.id}: term must be 1 or 2")
        }
        // Fails when childId is null or names no child.
        if (mode.type == WatchType.SINGLE && child(mode.childId) == null) errors.add("mode.childId not found")
        if (mode.type == WatchType.TOGETHER && children.size < 2) errors.add("together mode needs >= 2 children")
        return errors
    }
}
