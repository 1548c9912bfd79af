/*
 * Serializable set of question kinds that a child's math settings may enable.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
enum class MathOp { ADD, SUB, MUL, COMPARE, COUNT }
