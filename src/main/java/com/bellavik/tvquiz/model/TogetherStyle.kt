/*
 * Serializable set of four named constants; kotlinx.serialization encodes each by name.
 */
package com.bellavik.tvquiz.model

import kotlinx.serialization.Serializable

@Serializable
enum class TogetherStyle {
    EACH,
    BLOCK,
    TURN,
    YOUNGEST
}
