/*
 * Plays one audio file at a time: play stops and releases any current MediaPlayer before starting
 * a new one, and that new one becomes what stop or its own completion and error handlers release.
 */
package com.bellavik.tvquiz

import android.content.Context
import android.media.MediaPlayer
import java.io.File

/** One voice at a time. */
object AudioPlayer {

    private var mp: MediaPlayer? = null

    fun play(context: Context, file: File) {
        if (!file.isFile) return
        stop()
        val m = MediaPlayer()
        try {
            m.setDataSource(file.absolutePath)
            m.setOnCompletionListener { it.release(); clear(it) }
            m.setOnErrorListener { it, _, _ -> it.release(); clear(it); true }
            m.prepare()
            m.start()
        } catch (t: Throwable) {
            L.w("audio: cannot play ${file.name}", t)
        }
        mp = m
    }

    fun stop() {
        mp?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        mp = null
    }

    /**
     * Compares by identity, so a late callback from a replaced player leaves the newer player in
     * place.
     */
    private fun clear(m: MediaPlayer) {
        if (mp === m) mp = null
    }
}
