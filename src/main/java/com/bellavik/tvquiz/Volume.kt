/*
 * Keeps the music stream at or below a percentage of its maximum. limit computes max ×
 * Engine.volumeLimitPct() / 100 in whole numbers. enforce lowers any level above it and is called
 * by QuizService every tick. set clamps a requested level to that limit. Both skip the cap while
 * Engine.volumeOverrideUntil() is positive, and nothing happens until init supplies an
 * AudioManager.
 */
package com.bellavik.tvquiz

import android.content.Context
import android.media.AudioManager

/**
 * 音量守护：媒体音量不超过上限（最大音量的 Engine.volumeLimitPct()%），
 * 放行窗口（Engine.volumeOverrideUntil()）内不压。
 */
object Volume {

    data class State(
        val level: Int,
        val max: Int,
        val limit: Int,
        val limitPct: Int,
        val overrideUntil: Long,
        val fixed: Boolean,
    )

    private const val STREAM = AudioManager.STREAM_MUSIC

    /**
     * Volatile, so threads other than the one that ran init see the AudioManager once it is set.
     */
    @Volatile private var audio: AudioManager? = null

    /** 由 QuizService 给出 context；之前 [state] 为 null。 */
    fun init(context: Context) {
        audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Example: max 15 at 60% gives 900/100 = 9. At 50% it gives 750/100 = 7, rounded down.
     */
    private fun limit(am: AudioManager) = am.getStreamMaxVolume(STREAM) * Engine.volumeLimitPct() / 100

    fun state(): State? {
        val am = audio ?: return null
        return State(am.getStreamVolume(STREAM), am.getStreamMaxVolume(STREAM), limit(am),
            Engine.volumeLimitPct(), Engine.volumeOverrideUntil(), am.isVolumeFixed)
    }

    /** 超过上限就压回上限；放行期间不动。 */
    fun enforce() {
        val am = audio ?: return
        // Only the sign is checked here. Whether the override window has run out depends on the
        // value Engine returns.
        if (Engine.volumeOverrideUntil() > 0) return
        val limit = limit(am)
        if (am.getStreamVolume(STREAM) > limit) {
            // With flags 0 the level changes without showing the system volume UI.
            am.setStreamVolume(STREAM, limit, 0)
            L.i("volume lowered to $limit")
        }
    }

    /** 设当前音量：限制在 0..上限，放行期间 0..最大。 */
    fun set(level: Int) {
        val am = audio ?: return
        val top = if (Engine.volumeOverrideUntil() > 0) am.getStreamMaxVolume(STREAM) else limit(am)
        // Example with a cap of 9: 12 becomes 9 and -3 becomes 0.
        am.setStreamVolume(STREAM, level.coerceIn(0, top), 0)
    }
}
