package com.bellavik.tvquiz.quiz

import com.bellavik.tvquiz.model.GRADES

/** Grade-scoped bank questions: earlier grades, or same grade earlier term. */
object GradeScope {
    /** False when grade is null — no results. */
    fun includes(itemGrade: String, itemTerm: Int?, grade: String?, term: Int?): Boolean {
        if (grade == null) return false
        val g = GRADES.indexOf(grade)
        val ig = GRADES.indexOf(itemGrade)
        return ig < g || (ig == g && (itemTerm ?: 1) <= (term ?: 2))
    }
}
