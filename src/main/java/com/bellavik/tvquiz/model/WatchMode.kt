/*
 * Serializable pairing of a watch type and nullable child id, defaulting to SINGLE and "a".
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
data class WatchMode(
    val type: WatchType = WatchType.SINGLE,
    val childId: String? = "a"
)
