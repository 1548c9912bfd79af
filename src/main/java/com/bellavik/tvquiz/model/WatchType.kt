/*
 * Serializable two-value enum, SINGLE or TOGETHER, held in WatchMode's type field.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
enum class WatchType {
    SINGLE, TOGETHER
}
