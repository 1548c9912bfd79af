package com.bellavik.tvquiz

import android.content.Intent
import android.os.Looper
import com.bellavik.tvquiz.model.appJson
import com.bellavik.tvquiz.server.ApiServer
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as the TV starts it: MainActivity, the QuizService it starts, the API on loopback. */
class TvApp {
    val app = RuntimeEnvironment.getApplication()
    val home = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val service = Robolectric.buildService(QuizService::class.java, shadowOf(app).nextStartedService).create()

    fun close() {
        service.destroy()
        home.pause().stop().destroy()
    }

    class Reply(val code: Int, val body: String) {
        val json: JsonObject get() = appJson.parseToJsonElement(body).jsonObject
        operator fun get(key: String): String? = json[key]?.jsonPrimitive?.content
    }

    /** A phone's call to the API. */
    fun api(method: String, path: String, body: String? = null, token: String? = null, bytes: ByteArray? = body?.toByteArray()): Reply {
        val c = URL("http://127.0.0.1:${ApiServer.PORT}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (bytes != null) {
            c.doOutput = true
            c.outputStream.use { it.write(bytes) }
        }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes().decodeToString() }
        return Reply(code, text)
    }

    /** Pairs a phone with the code the home screen shows; returns its token. */
    fun pair(name: String = "phone", pin: String? = null): String {
        val code = Engine.pairCodeOrNull() ?: Engine.newPairCode()
        val r = api("POST", "/api/pair", """{"code":"$code","deviceName":"$name"${pin?.let { ",\"pin\":\"$it\"" } ?: ""}}""")
        return r["token"] ?: error(r.body)
    }

    /** Runs what the app posted to the main thread. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [time] pass on the main thread. */
    fun pass(time: java.time.Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** The next activity the app started, after running what it posted. */
    fun started(): Intent? {
        idle()
        return shadowOf(app).nextStartedActivity
    }
}

/** Every visible view of type [T] in this tree: what the screen shows. */
inline fun <reified T : android.view.View> android.view.View.findViewsWithType(): List<T> = visibleViews().filterIsInstance<T>()

fun android.view.View.visibleViews(): List<android.view.View> = if (visibility != android.view.View.VISIBLE) emptyList()
    else listOf(this) + ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).visibleViews() } } ?: emptyList())

/** A server on loopback that answers each path (query left out) with its bytes, 404 else; [seen] gets each request's path and body. */
fun serve(port: Int, files: Map<String, ByteArray>, seen: (String, String) -> Unit = { _, _ -> }): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { x ->
            seen(x.requestURI.path, x.requestBody.readBytes().decodeToString())
            val out = files[x.requestURI.path]
            x.sendResponseHeaders(if (out == null) 404 else 200, out?.size?.toLong() ?: -1)
            x.responseBody.use { out?.let(it::write) }
        }
        start()
    }
