package com.bellavik.tvquiz

import android.content.Context

/**
 * When nobody has been answering for a while, put the box somewhere quiet:
 * sleep it, or switch it off, through the on-device adb shell of LocalAdb.
 */
object AutoOff {

    enum class Action(val cmd: String) {
        SLEEP("input keyevent KEYCODE_SLEEP"),
        OFF("reboot -p"),
    }

    /** The feature is wanted and the adb shell works. */
    fun ready() = Engine.autoOffEnabled() && Engine.autoOffAdb() == "ok"

    val adb: String get() = if (pending) "pending" else Engine.autoOffAdb()

    @Volatile private var pending = false

    fun init(context: Context) { LocalAdb.init(context) }

    /** Tests the adb shell while its state is still unknown. */
    fun askOnceIfNew() {
        if (Engine.autoOffEnabled() && Engine.autoOffAdb() == "unknown") verify()
    }

    fun verify() {
        if (pending) return
        pending = true
        Thread {
            val result = try {
                if (LocalAdb.shell("echo ok").trim() == "ok") "ok" else "failed: unexpected answer"
            } catch (e: Exception) {
                "failed: ${e.message}"
            }
            Engine.setAutoOffAdb(result)
            pending = false
            L.i("autooff: adb $result")
        }.start()
    }

    fun fire(onFail: (String) -> Unit) {
        val action = Engine.autoOffAction()
        L.i("autooff: nobody answered, $action")
        Thread {
            try {
                LocalAdb.shell(action.cmd, 10_000)
            } catch (e: Exception) {
                Engine.setAutoOffAdb("failed: ${e.message}")
                L.w("autooff: ${action.name} failed", e)
                onFail(e.message ?: "error")
            }
        }.start()
    }
}
