package com.bellavik.tvquiz

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import com.bellavik.tvquiz.server.ApiServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The app's host: plays the TV's part under Robolectric, for `mvn test -Dtest=TvHost` (README).
 * It launches MainActivity as the TV's launcher would, creates the services and activities the app
 * starts, destroys those that finish, turns the main looper in step with real time, prints the
 * intents meant for other apps (granting the permission a settings page is opened for, as the parent
 * would there), plays any sound it is given for a few seconds, printing its start, and stays up,
 * the API answering on 127.0.0.1:18620, until stopped.
 */
@RunWith(RobolectricTestRunner::class)
class TvHost {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableListOf<ServiceController<*>>()

    @Test
    fun run() {
        ShadowMediaPlayer.setMediaInfoProvider {
            ShadowMediaPlayer.MediaInfo(3000, 0).apply {
                // the player runs an event once playback has passed its offset, so 1 ms in
                scheduleEventAtOffset(1) { _, _ -> println("tvquiz host: the TV plays a sound") }
            }
        }
        launch(Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java))
        println("tvquiz host: home screen up, API on 127.0.0.1:${ApiServer.PORT}; remote: echo 1 > target/remote; stop with Ctrl-C")
        var last = System.currentTimeMillis()
        while (true) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            step()
            remote()
            screen()
        }
    }

    /** The TV remote: lines written to target/remote press the n-th button (from 1) or "back". */
    private fun remote() {
        val f = java.io.File("target/remote").takeIf { it.isFile } ?: return
        val keys = f.readLines().map { it.trim() }.filter { it.isNotEmpty() }
        f.delete()
        for (key in keys) {
            val top = activities.lastOrNull()?.get() ?: return
            if (key == "back") { top.onBackPressed(); continue }
            val buttons = top.window.decorView.findViewsWithType<Button>()
            buttons.getOrNull((key.toIntOrNull() ?: 0) - 1)?.performClick() ?: println("tvquiz host: no button $key")
        }
    }

    private var shown = ""

    /** The TV's screen: the texts the top activity shows, printed when they change. */
    private fun screen() {
        val top = activities.lastOrNull()?.get() ?: return
        val texts = top.window.decorView.findViewsWithType<TextView>()
            .filter { it.text.isNotEmpty() }.map { it.text.toString().replace("\n", " / ") }
        val now = "[${top.javaClass.simpleName}] ${texts.joinToString(" | ")}"
        if (now != shown) println("tvquiz screen $now")
        shown = now
    }

    private fun step() {
        val recorded = shadowOf(app)
        while (true) {
            val i = recorded.nextStartedService ?: break
            if (services.none { it.get().javaClass.name == i.component?.className }) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(i.component!!.className) as Class<android.app.Service>
                services += Robolectric.buildService(cls, i).create().startCommand(0, 1)
            }
        }
        while (true) launch(recorded.nextStartedActivity ?: break)
        for (c in activities.filter { it.get().isFinishing }.reversed()) {
            val top = c === activities.last()
            activities.remove(c)
            if (top) c.pause().stop().destroy() else c.destroy()
            if (top) activities.lastOrNull()?.restart()?.resume()
            println("tvquiz host: ${c.get().javaClass.simpleName} closed")
        }
    }

    private fun launch(intent: Intent) {
        val name = intent.component?.className ?: return other(intent)
        val open = activities.find { it.get().javaClass.name == name && !it.get().isFinishing }
        val top = activities.lastOrNull()
        if (top != null && top !== open) top.pause().stop()
        if (open != null) {
            // launchMode singleTask: what stood above it goes, and it gets the new intent
            while (activities.last() !== open) activities.removeLast().also { it.get().finish() }.destroy()
            if (top !== open) open.restart().resume()
            open.newIntent(intent)
        } else {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            activities += Robolectric.buildActivity(cls, intent).setup()
        }
        println("tvquiz host: ${name.substringAfterLast('.')} shown")
    }

    private fun other(intent: Intent) {
        println("tvquiz host: intent for another app: $intent")
        if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            println("tvquiz host: the parent allowed installing unknown apps")
        }
        intent.data?.takeIf { it.scheme == "content" }?.let { uri ->
            val n = app.contentResolver.openInputStream(uri)?.use { it.readBytes().size }
            println("tvquiz host: the installer read $n bytes of $uri")
        }
    }
}
