package com.bellavik.tvquiz

import android.content.Context
import android.os.Looper
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logs to logcat and to a file in the app's files directory. */
object L {

    private var file: File? = null
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)
    private const val TAG = "TvQuiz"

    fun init(context: Context) {
        if (file != null) return
        file = File(context.applicationContext.filesDir, "poc.log")
        guardBackgroundThreads()
    }

    private fun guardBackgroundThreads() {
        // The previous default handler keeps owning the main thread; a crash on a
        // background thread is logged and ignored instead of taking the process down.
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            if (t === Looper.getMainLooper().thread) {
                default?.uncaughtException(t, e)
            } else {
                w("uncaught on thread ${t.name}, ignored", e)
            }
        }
    }

    fun i(msg: String) { Log.i(TAG, msg); append("I", msg) }
    fun w(msg: String, t: Throwable? = null) {
        Log.w(TAG, msg, t)
        append("W", msg + (t?.let { " ($it)" } ?: ""))
    }

    @Synchronized private fun append(level: String, msg: String) {
        try {
            file?.appendText("${fmt.format(Date())} $level $msg\n")
        } catch (t: Throwable) {
            // nowhere to write, nowhere to say it
        }
    }
}
