/*
 * Foreground service that runs the app from one main-thread Handler. Every TICK_MS it passes
 * Engine the elapsed milliseconds and whether the screen is interactive. When Engine.tick returns
 * true it opens the quiz, then Volume, LicenseRenewer and Updater do their periodic work. onCreate
 * initialises those singletons, goes foreground, starts the LAN ApiServer with callbacks posted
 * back to this Handler, and resumes a pending session. lastTick is set just before the first tick
 * so the first delta is about one second.
 */
package com.bellavik.tvquiz

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.bellavik.tvquiz.server.ApiServer
import fi.iki.elonen.NanoHTTPD
import java.io.IOException

/**
 * 常驻前台服务：按亮屏时间计时出题、压音量、续授权、查更新，并提供手机端的局域网 API。
 */
class QuizService : Service() {

    companion object {
        private const val TICK_MS = 1000L
        private const val CHANNEL = "quiz"

        fun start(context: Context) {
            val intent = Intent(context, QuizService::class.java)
            // From API 26 a background start needs startForegroundService, and the service must
            // then call startForeground soon, which onCreate does.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var server: ApiServer? = null
    private var lastTick = 0L

    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            // 只有亮屏才算看电视
            val screenOn = (getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
            // Passes the measured time since the last run rather than TICK_MS, so a late tick
            // still counts in full. elapsedRealtime keeps counting through deep sleep.
            if (Engine.tick(now - lastTick, screenOn)) openQuiz()
            lastTick = now
            Volume.enforce()   // 遥控器调高的音量压回上限
            LicenseRenewer.maybeRenew()
            Updater.maybeCheck()
            // Re-posts itself. onDestroy's removeCallbacksAndMessages ends the loop.
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Engine.init(this)
        Updater.init(this)
        AutoOff.init(this)
        Volume.init(this)
        AutoOff.askOnceIfNew()
        // Goes foreground early in onCreate, as a start through startForegroundService requires. 1
        // is the notification id.
        startForeground(1, notification())

        // API 回调在服务器线程上，界面一律回主线程开
        server = ApiServer(ApiServer.PORT, { handler.post { openQuiz() } }, { code -> handler.post { showPairCode(code) } }, ::webShell)
        try {
            server?.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
            L.i("api listening on ${ApiServer.PORT}")
        } catch (e: IOException) {
            // A failed listen is only logged. The service keeps timing and still opens quizzes,
            // but without the phone API.
            L.w("api cannot listen on ${ApiServer.PORT}", e)
        }
        // 重启前没答完的题接着答
        if (Engine.session() != null) openQuiz()
        lastTick = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, TICK_MS)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which brings back
     * the tick loop and the server.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * Binding is not supported; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        server?.stop()
        super.onDestroy()
    }

    private fun openQuiz() {
        // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
        startActivity(Intent(this, QuizActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun showPairCode(code: String) {
        startActivity(Intent(this, PairActivity::class.java)
            .putExtra(PairActivity.EXTRA_CODE, code)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** 手机浏览器打开 http://电视IP:18620/ 时的页面：带上电视地址跳到 H5 管理页。 */
    private fun webShell(): String = """<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>娃爱答题</title></head>
<body><p>正在打开管理页…</p>
<script>location.replace("${BuildConfig.H5_BASE}?tv=" + encodeURIComponent(location.host))</script>
</body></html>
"""

    private fun notification(): Notification {
        // From API 26 a channel must exist before the notification can be shown. IMPORTANCE_LOW
        // keeps this ongoing notification silent.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "答题计时", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("娃爱答题")
            .setContentText("看电视计时中")
            .build()
    }
}
