/*
 * Runs a small HTTP JSON API on the TV, built on NanoHTTPD, through which a phone or browser
 * pairs, logs in, and then reads and changes the quiz, PIN, volume, auto-off, license, update and
 * question-bank state held by Engine and the other singletons. serve wraps every request: it
 * answers OPTIONS directly, hands everything else to route, turns an ApiError into its own status
 * and any other exception into a 500, and adds CORS headers to each reply. route first matches the
 * handful of routes open without a token, then resolves the Authorization bearer token to a paired
 * phone, and only after that dispatches the remaining routes. Request bodies are read by
 * Content-Length through body and bodyObj, and handlers report failure by throwing ApiError rather
 * than returning error responses.
 */
package com.bellavik.tvquiz.server

import android.os.Build
import com.bellavik.tvquiz.AutoOff
import com.bellavik.tvquiz.BuildConfig
import com.bellavik.tvquiz.Engine
import com.bellavik.tvquiz.L
import com.bellavik.tvquiz.LicenseGuard
import com.bellavik.tvquiz.OwnerGuard
import com.bellavik.tvquiz.PinGuard
import com.bellavik.tvquiz.PromoGuard
import com.bellavik.tvquiz.Updater
import com.bellavik.tvquiz.Volume
import com.bellavik.tvquiz.model.Config
import com.bellavik.tvquiz.model.Question
import com.bellavik.tvquiz.model.appJson
import com.bellavik.tvquiz.quiz.BankStore
import com.bellavik.tvquiz.quiz.CatalogClient
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * openQuiz runs after a remote quiz start, showPairCode receives a newly issued pairing code for
 * display, and webShell is called on every request for the root page, so its HTML is rebuilt each
 * time.
 */
class ApiServer(
    port: Int,
    private val openQuiz: () -> Unit,
    private val showPairCode: (String) -> Unit,
    private val webShell: () -> String,
) : NanoHTTPD(port) {

    /**
     * Gzip is turned off whatever the client's Accept-Encoding says, so every reply goes out as
     * plain fixed-length text.
     */
    override fun useGzipWhenAccepted(r: Response) = false

    companion object {
        /**
         * The constructor does not read this constant; the port comes in as a parameter.
         */
        const val PORT = 18620
    }

    /**
     * Every request passes through here, so status mapping and CORS headers live in one place
     * instead of in each handler.
     */
    override fun serve(s: IHTTPSession): Response {
        // A preflight is answered with 204 before route runs, so it needs no token and no body.
        if (s.method == Method.OPTIONS) {
            return cors(newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", ""))
        }
        val r = try {
            route(s)
        } catch (e: ApiError) {
            error(e.status, e.message ?: "error")
        } catch (e: Exception) {
            L.w("api ${s.method} ${s.uri} failed", e)
            error(Response.Status.INTERNAL_ERROR, e.toString())
        }
        // Success and error replies alike get the CORS headers, so a browser can read the error
        // JSON too.
        return cors(r)
    }

    private fun route(s: IHTTPSession): Response {
        // Trimming the trailing slash makes "/api/ping/" match "/api/ping" and turns "/" into "",
        // which is why the root check compares with the empty string.
        val path = s.uri.trimEnd('/')
        val m = s.method
        // The page is marked no-cache because webShell produces it fresh for each request.
        if ((path == "" || path == "/index.html") && m == Method.GET) {
            return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", webShell()).apply {
                addHeader("Cache-Control", "no-cache")
            }
        }
        // ping needs no token, so a client can identify the TV, see whether a PIN is set, and read
        // the license state before pairing.
        if (path == "/api/ping" && m == Method.GET) {
            return json(buildJsonObject {
                put("app", "tv-quiz")
                put("version", BuildConfig.VERSION_NAME)
                put("model", Build.MODEL)
                put("pinSet", Engine.pin.isSet())
                put("name", Engine.config().tvName)
                licenseFields(this)
            }.toString())
        }
        // pair, license install, pair request, nonce and owner login are the only routes matched
        // before the token check; everything below it requires a paired phone.
        if (path == "/api/pair" && m == Method.POST) return pair(s)
        if (path == "/api/license" && m == Method.POST) return installLicense(s)
        if (path == "/api/pair/request" && m == Method.POST) {
            // requestPairCode may return null, in which case nothing is shown, but the caller
            // still gets {"ok":true}.
            Engine.requestPairCode()?.let(showPairCode)
            return ok()
        }
        if (path == "/api/owner/nonce" && m == Method.GET) {
            // A null nonce is reported as 429, so the caller learns to wait rather than retry at
            // once.
            val n = Engine.owners.nonce() ?: throw ApiError(Response.Status.TOO_MANY_REQUESTS, "too many requests")
            return json(buildJsonObject {
                put("deviceId", Engine.deviceId)
                put("nonce", n)
            }.toString())
        }
        if (path == "/api/owner/login" && m == Method.POST) return ownerLogin(s)

        // NanoHTTPD keys headers by lowercase name; a missing header gives a null token, and a
        // value without the "Bearer " prefix is used after trimming.
        val token = s.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        // Every route below this point sees the caller's Phone as me; an unknown or missing token
        // gives 401 even for paths that do not exist, so an unpaired client never reaches the 404
        // branch.
        val me = Engine.owners.phone(token)
            ?: throw ApiError(Response.Status.UNAUTHORIZED, "not paired")

        // Branches are tried in order, so a specific form must come before a broader prefix: GET
        // "/api/banks/x/samples" hits the samples branch before the generic "/api/banks/" GET, and
        // DELETE under "/api/banks/" is decided by method before either.
        return when {
            path == "/api/promo" && m == Method.POST -> {
                // A missing "code" field passes null to enterPromo; the reply then depends on the
                // result Engine gives for null.
                when (Engine.enterPromo(bodyObj(s)["code"]?.jsonPrimitive?.content)) {
                    PromoGuard.Enter.OK -> json(buildJsonObject { licenseFields(this) }.toString())
                    PromoGuard.Enter.WRONG -> throw ApiError(Response.Status.BAD_REQUEST, "wrong code")
                    PromoGuard.Enter.CLOSED -> throw ApiError(Response.Status.FORBIDDEN, "promo closed")
                }
            }
            path == "/api/pair" && m == Method.DELETE -> {
                // Revokes the token the caller used for this very request, which unpairs the
                // calling phone.
                Engine.owners.revoke(token!!); ok()
            }
            path == "/api/owners" && m == Method.GET -> owners(me)
            // Removing an owner needs the PIN from the DELETE body; the account id is the numeric
            // path tail, so "/api/owners/abc" gives 400 and an unknown number gives 404.
            path.startsWith("/api/owners/") && m == Method.DELETE -> {
                requirePin(bodyObj(s)["pin"]?.jsonPrimitive?.content)
                val uid = path.removePrefix("/api/owners/").toLongOrNull()
                    ?: throw ApiError(Response.Status.BAD_REQUEST, "bad account id")
                if (!Engine.owners.removeOwner(uid)) {
                    throw ApiError(Response.Status.NOT_FOUND, "account not trusted")
                }
                ok()
            }
            // The phone id is taken from the raw path tail, with no parsing, and must match a
            // stored phone or the reply is 404.
            path.startsWith("/api/phones/") && m == Method.DELETE -> {
                requirePin(bodyObj(s)["pin"]?.jsonPrimitive?.content)
                if (!Engine.owners.removePhone(path.removePrefix("/api/phones/"))) {
                    throw ApiError(Response.Status.NOT_FOUND, "phone not found")
                }
                ok()
            }
            path == "/api/status" && m == Method.GET -> status()
            // GET only reports what is known unless refresh=1 asks for a check first.
            path == "/api/update" && m == Method.GET ->
                update(s.parms["refresh"] == "1")
            path == "/api/update" && m == Method.POST -> {
                // An install is started only when an update is already known (409 otherwise), and
                // the reply is the same report as the GET, now showing the installer's state.
                if (Updater.latest() == null) throw ApiError(Response.Status.CONFLICT, "no update")
                Updater.install()
                update(false)
            }
            // Only this authenticated route returns the license text itself; the open routes
            // return just licenseFields.
            path == "/api/license" && m == Method.GET -> json(buildJsonObject {
                licenseFields(this)
                put("license", Engine.license.text())
            }.toString())
            path == "/api/config" && m == Method.GET -> json(appJson.encodeToString(Config.serializer(), Engine.config()))
            path == "/api/config" && m == Method.PUT -> putConfig(s)
            path == "/api/pin" && m == Method.POST -> setPin(s)
            // Turning the quiz on needs no PIN, turning it off does; "enabled" must read exactly
            // true or false, or the request gets 400.
            path == "/api/enabled" && m == Method.POST -> {
                val b = bodyObj(s)
                val on = b.bool("enabled")
                if (!on) requirePin(b["pin"]?.jsonPrimitive?.content)
                Engine.setEnabled(on)
                status()
            }
            // Only a positive number of minutes needs the PIN; 0 or a negative value is passed to
            // Engine.pass without one.
            path == "/api/pass" && m == Method.POST -> {
                val b = bodyObj(s)
                val minutes = b.int("minutes")
                if (minutes > 0) requirePin(b["pin"]?.jsonPrimitive?.content)
                Engine.pass(minutes)
                status()
            }
            path == "/api/quiz" && m == Method.POST -> quizNow()
            path == "/api/volume" && m == Method.POST -> setVolume(s)
            path == "/api/autooff" && m == Method.POST -> setAutoOff(s)
            // Without a date parameter this is today's records; any other date key needs pro.
            path == "/api/records" && m == Method.GET -> {
                val k = s.parms["date"] ?: Engine.todayKey()
                if (k != Engine.todayKey()) requirePro()  // history is pro
                json(Engine.recordsJson(k))
            }
            path == "/api/banks" && m == Method.GET -> banks()
            path == "/api/catalog" && m == Method.GET -> catalog(s.parms["refresh"] == "1")
            // Installing from the catalog and importing both need pro, while listing, browsing the
            // catalog and deleting do not.
            path == "/api/banks/install" && m == Method.POST -> { requirePro(); install(bodyObj(s).str("id")) }
            path == "/api/banks" && m == Method.POST -> { requirePro(); importBank(s) }
            path.startsWith("/api/banks/") && m == Method.DELETE -> deleteBank(path.removePrefix("/api/banks/"))
            // n defaults to 6 when absent or not a number; samples then clamps it.
            path.startsWith("/api/banks/") && path.endsWith("/samples") && m == Method.GET ->
                samples(
                    path.removePrefix("/api/banks/").removeSuffix("/samples"),
                    s.parms["child"],
                    s.parms["n"]?.toIntOrNull() ?: 6,
                )
            path.startsWith("/api/banks/") && m == Method.GET -> bankContent(path.removePrefix("/api/banks/"))
            path.startsWith("/api/catalog/") && m == Method.GET -> catalogPreview(path.removePrefix("/api/catalog/"))
            else -> throw ApiError(Response.Status.NOT_FOUND, "no route: $m $path")
        }
    }

    /** The device and license fields shared by several responses. */
    private fun licenseFields(b: JsonObjectBuilder) {
        // state is sent lowercased, plan is omitted when null, and expiresAt is omitted unless it
        // is above zero, so clients must treat both as optional.
        val st = Engine.license.status()
        b.put("deviceId", Engine.deviceId)
        b.put("deviceModel", Engine.model)
        b.put("edition", if (Engine.pro()) "pro" else "free")
        b.put("promo", Engine.promo.active())
        b.putJsonObject("licenseState") {
            put("state", st.state.name.lowercase())
            st.plan?.let { put("plan", it) }
            if (st.expiresAtMs > 0) put("expiresAt", st.expiresAtMs)
            put("daysLeft", st.daysLeft)
        }
    }

    /** Installs a license text; reachable without an owner token. */
    private fun installLicense(s: IHTTPSession): Response {
        // The body must be a JSON object with a "license" field, or the reply is 400 "license
        // required".
        val text = bodyObj(s)["license"]?.jsonPrimitive?.content
            ?: throw ApiError(Response.Status.BAD_REQUEST, "license required")
        // Any result other than OK is returned as 400 with the result's lowercased enum name after
        // "license ".
        return when (val inst = Engine.installLicense(text)) {
            LicenseGuard.Install.OK -> json(buildJsonObject { licenseFields(this) }.toString())
            else -> throw ApiError(Response.Status.BAD_REQUEST, "license ${inst.name.lowercase()}")
        }
    }

    /**
     * Shared pro gate: a free edition gets 403 "pro required".
     */
    private fun requirePro() {
        if (!Engine.pro()) throw ApiError(Response.Status.FORBIDDEN, "pro required")
    }

    /**
     * One gate for every PIN-protected action. OK and NOT_SET pass;
     * WRONG and LOCKED throw, and a null pin reports "pin required".
     */
    private fun requirePin(pin: String?) {
        when (Engine.pin.check(pin)) {
            PinGuard.Check.OK, PinGuard.Check.NOT_SET -> {}
            PinGuard.Check.WRONG ->
                throw ApiError(Response.Status.FORBIDDEN, if (pin == null) "pin required" else "wrong pin")
            // The lock message carries the remaining seconds from lockedForSec so the client can
            // show the wait.
            PinGuard.Check.LOCKED ->
                throw ApiError(Response.Status.FORBIDDEN, "pin locked ${Engine.pin.lockedForSec()}s")
        }
    }

    /**
     * The new PIN is validated with PinGuard.valid before anything changes (the message states the
     * format as six digits); set then returns null on success or a Check explaining why the old
     * PIN was refused.
     */
    private fun setPin(s: IHTTPSession): Response {
        val b = bodyObj(s)
        val new = b["pin"]?.jsonPrimitive?.content
        if (!PinGuard.valid(new)) throw ApiError(Response.Status.BAD_REQUEST, "pin must be 6 digits")
        return when (Engine.pin.set(new!!, b["oldPin"]?.jsonPrimitive?.content)) {
            null -> ok()
            // LOCKED carries the remaining lock time; every other returned Check is reported as
            // "wrong pin".
            PinGuard.Check.LOCKED ->
                throw ApiError(Response.Status.FORBIDDEN, "pin locked ${Engine.pin.lockedForSec()}s")
            else -> throw ApiError(Response.Status.FORBIDDEN, "wrong pin")
        }
    }

    /**
     * The PIN is asked for only when one is set, so on a TV with no PIN a valid pairing code alone
     * is enough.
     */
    private fun pair(s: IHTTPSession): Response {
        val b = bodyObj(s)
        if (Engine.pin.isSet()) requirePin(b["pin"]?.jsonPrimitive?.content)
        // A missing "code" is a 400 "missing code" before Engine.pair is called.
        val code = b.str("code")
        // Optional account ticket sent along with the pairing code.
        val ticket = b["ticket"]?.jsonPrimitive?.content
        // Engine.pair returns null for a wrong or expired code, which becomes 403; a fixed default
        // device name is used when the body gives none.
        val r = Engine.pair(code, ticket, b["deviceName"]?.jsonPrimitive?.content ?: "手机")
            ?: throw ApiError(Response.Status.FORBIDDEN, "wrong or expired code")
        return tokenResponse(r)  // every pairing is also a login
    }

    /** Login with a signed account ticket; answers with a token or the failure reason. */
    private fun ownerLogin(s: IHTTPSession): Response {
        val b = bodyObj(s)
        // A missing ticket is passed on as null; the outcome comes back as a Check for
        // tokenResponse to map.
        val r = Engine.owners.login(
            b["ticket"]?.jsonPrimitive?.content,
            b["deviceName"]?.jsonPrimitive?.content ?: "手机",
        )
        return tokenResponse(r)
    }

    /** The shared login reply: a fresh token and who owns this phone. */
    private fun tokenResponse(r: OwnerGuard.Result): Response = when (r.check) {
        OwnerGuard.Check.OK -> json(buildJsonObject {
            put("token", r.token)
            put("uid", r.uid)
        }.toString())
        OwnerGuard.Check.BAD_TICKET -> throw ApiError(Response.Status.BAD_REQUEST, "bad ticket")
        OwnerGuard.Check.OTHER_TV -> throw ApiError(Response.Status.BAD_REQUEST, "ticket for another tv")
        // An expired nonce is a 409 rather than a 400, keeping it apart from a malformed ticket.
        OwnerGuard.Check.BAD_NONCE -> throw ApiError(Response.Status.CONFLICT, "nonce expired")
        OwnerGuard.Check.NOT_OWNER -> throw ApiError(Response.Status.FORBIDDEN, "not owner")
    }

    /**
     * Who is allowed in: the trusted owner accounts and the paired phones
     * under them, each marked when it is the caller. Times are epoch millis.
     */
    private fun owners(me: OwnerGuard.Phone): Response = json(buildJsonObject {
        // Owners are marked as the caller by account uid, phones by phone id, so every phone under
        // the caller's account shows me=true in owners but only the calling phone does in phones.
        put("owners", buildJsonArray {
            for (o in Engine.owners.owners()) {
                addJsonObject {
                    put("uid", o.uid)
                    put("role", o.role)
                    put("addedAt", o.addedAt)
                    put("me", o.uid == me.uid)
                }
            }
        })
        put("phones", buildJsonArray {
            for (p in Engine.owners.phones()) {
                addJsonObject {
                    put("id", p.id)
                    put("uid", p.uid)
                    put("name", p.name)
                    put("createdAt", p.createdAt)
                    put("lastUsedAt", p.lastUsedAt)
                    put("me", p.id == me.id)
                }
            }
        })
    }.toString())

    /**
     * Every source is read once up front, so the sections of one reply are built from the same
     * snapshot of these values.
     */
    private fun status(): Response {
        val c = Engine.config()
        val sess = Engine.session()
        val today = Engine.todayKey()
        val recs = Engine.records(today)
        val pass = Engine.passUntil()
        return json(buildJsonObject {
            licenseFields(this)
            put("enabled", Engine.enabled())
            // passUntil is written as JSON null when the pass has already ended; for example a
            // stored 0 or any past time sends null.
            put("passUntil", pass.takeIf { it > System.currentTimeMillis() })
            put("intervalSec", c.intervalSec)
            // Milliseconds become whole seconds by truncation: 90_500 ms is sent as 90.
            put("watchedSec", Engine.watchedMs() / 1000)
            put("update", Updater.latest()?.versionName)
            putJsonObject("quiz") {
                put("open", sess != null)
                sess?.current?.let { q ->
                    put("childId", q.childId)
                    put("text", listOfNotNull(q.question.title, q.question.text).joinToString(" "))
                }
                // Counts the queued questions plus the one on screen: a queue of 3 with a current
                // question gives 4, and no session gives 0.
                put("remaining", (sess?.queue?.size ?: 0) + (if (sess?.current != null) 1 else 0))
            }
            // The whole volume object is left out when Volume.state() returns null.
            Volume.state()?.let { v ->
                putJsonObject("volume") {
                    put("level", v.level)
                    put("max", v.max)
                    put("limit", v.limit)
                    put("limitPct", v.limitPct)
                    // overrideUntil appears only while it is above zero, that is while an unlock
                    // time has been set.
                    if (v.overrideUntil > 0) put("overrideUntil", v.overrideUntil)
                    put("fixed", v.fixed)
                }
            }
            putJsonObject("autoOff") {
                put("enabled", Engine.autoOffEnabled())
                put("action", Engine.autoOffAction().name)
                put("adb", AutoOff.adb)
            }
            // answered always equals correct plus wrong, since each record counts toward exactly
            // one of the two.
            putJsonObject("today") {
                put("date", today)
                put("watchSec", Engine.watchMs(today) / 1000)
                put("answered", recs.size)
                put("correct", recs.count { it.correct })
                put("wrong", recs.count { !it.correct })
            }
        }.toString())
    }

    /**
     * The full volume contract in one POST — each knob independent:
     *  - limitPct: raise needs the PIN, lower never — and lowering applies NOW
     *  - unlockMinutes: 0 closes a running window NOW; >0 opens one (PIN)
     *  - level: the live value, set without a PIN
     */
    private fun setVolume(s: IHTTPSession): Response {
        val b = bodyObj(s)
        // The three knobs are applied in the order limit, unlock, level, and each one is checked
        // as it is reached, so a bad later field gives 400 after the earlier ones have already
        // been applied.
        b["limitPct"]?.jsonPrimitive?.content?.let {
            // The value must parse and lie in 10..100: "5" or "abc" gives 400.
            val pct = it.toIntOrNull()?.takeIf { v -> v in 10..100 }
                ?: throw ApiError(Response.Status.BAD_REQUEST, "limitPct must be in 10..100")
            // The PIN is needed only above the current limit: with a limit of 60, asking for 80
            // needs it, while 60 or 40 does not.
            if (pct > Engine.volumeLimitPct()) requirePin(b["pin"]?.jsonPrimitive?.content)
            Engine.setVolumeLimitPct(pct)
            Volume.enforce()
        }
        b["unlockMinutes"]?.jsonPrimitive?.content?.let {
            // Allowed range 0..240 minutes; a value outside it or not a number gives 400.
            val min = it.toIntOrNull()?.takeIf { v -> v in 0..240 }
                ?: throw ApiError(Response.Status.BAD_REQUEST, "unlockMinutes must be in 0..240")
            if (min > 0) {
                requirePin(b["pin"]?.jsonPrimitive?.content)
                // min * 60_000L is computed as Long, so 30 minutes sets the window end to now plus
                // 1_800_000 ms.
                Engine.setVolumeOverrideUntil(System.currentTimeMillis() + min * 60_000L)
            } else {
                Engine.setVolumeOverrideUntil(0L)
                Volume.enforce()  // a closed window never defers a lowering
            }
        }
        b["level"]?.jsonPrimitive?.content?.let {
            // The level gets no range check here; any integer is passed to Volume.set.
            val level = it.toIntOrNull()
                ?: throw ApiError(Response.Status.BAD_REQUEST, "level must be an integer")
            Volume.set(level)
        }
        return status()
    }

    /**
     * Sets the auto-off switch and action. Switching it on checks the ADB
     * setup, unless it was already on and working and no `retry` was asked.
     */
    private fun setAutoOff(s: IHTTPSession): Response {
        val b = bodyObj(s)
        val on = b.bool("enabled")
        // valueOf matches enum names exactly, so "sleep" in lower case is rejected with 400.
        val action = runCatching { AutoOff.Action.valueOf(b.str("action")) }.getOrNull()
            ?: throw ApiError(Response.Status.BAD_REQUEST, "action must be SLEEP or OFF")
        // The old state is read before setAutoOff changes it, so that switching from off to on can
        // be told apart from a repeat.
        val wasOn = Engine.autoOffEnabled()
        Engine.setAutoOff(on, action)
        if (on) {
            // verify runs when auto-off was off before, when the ADB state is not "ok", or when
            // retry is the string "true"; turning auto-off off never runs it.
            if (!wasOn || AutoOff.adb != "ok" || b["retry"]?.jsonPrimitive?.content == "true") AutoOff.verify()
        }
        return status()
    }

    /**
     * `refresh` checks for an update now; otherwise this reports what the TV
     * already knows.
     */
    private fun update(refresh: Boolean): Response {
        // A failed check does not fail the request; its message is returned as checkError next to
        // whatever the updater already knew.
        val checkError = if (refresh) {
            try {
                Updater.check()
                null
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
        } else null
        val info = Updater.latest()
        return json(buildJsonObject {
            put("versionCode", BuildConfig.VERSION_CODE)
            put("versionName", BuildConfig.VERSION_NAME)
            put("checkedAt", Updater.checkedAt())
            checkError?.let { put("checkError", it) }
            info?.let {
                putJsonObject("latest") {
                    put("versionCode", it.versionCode)
                    put("versionName", it.versionName)
                    put("size", it.size)
                    put("notes", it.notes)
                }
            }
            // checkError is this request's check failure, while error is whatever Updater itself
            // reports; both can appear at once.
            put("state", Updater.state.name.lowercase())
            put("progress", Updater.progress)
            Updater.error?.let { put("error", it) }
        }.toString())
    }

    private fun putConfig(s: IHTTPSession): Response {
        // The body is parsed twice: once into Config, and once as raw JSON to pick out the "pin"
        // field; any failure in either is a 400 carrying the parser's message.
        val (cfg, pin) = try {
            val text = body(s).decodeToString()
            appJson.decodeFromString(Config.serializer(), text) to
                appJson.parseToJsonElement(text).jsonObject["pin"]?.jsonPrimitive?.content
        } catch (e: Exception) {
            throw ApiError(Response.Status.BAD_REQUEST, "invalid config: ${e.message}")
        }
        // The settings can stop the quiz as turning it off does, so they need the PIN too.
        requirePin(pin)
        // setConfig returns a list of problems; an empty list means the config was applied,
        // otherwise the problems are joined with "; " into a 400.
        val errors = Engine.setConfig(cfg)
        if (errors.isNotEmpty()) throw ApiError(Response.Status.BAD_REQUEST, errors.joinToString("; "))
        // The reply is the config as Engine holds it after the change, not an echo of the request.
        return json(appJson.encodeToString(Config.serializer(), Engine.config()))
    }

    private fun quizNow(): Response {
        // The session is started before the quiz screen is opened, so the status returned
        // afterwards already shows the quiz as open.
        Engine.startSession("remote")
        openQuiz()
        return status()
    }

    /**
     * Lists the installed banks; term is omitted when null, and grades is always an array,
     * possibly empty.
     */
    private fun banks(): Response = json(buildJsonArray {
        for (b in Engine.banks.list()) {
            add(buildJsonObject {
                put("id", b.id)
                put("name", b.name)
                put("subject", b.subject)
                put("version", b.version)
                put("count", b.count)
                put("kind", b.kind)
                putJsonArray("grades") { b.grades.forEach { add(JsonPrimitive(it)) } }
                b.term?.let { put("term", it) }
                put("edition", b.edition)
            })
        }
    }.toString())

    private fun importBank(s: IHTTPSession): Response {
        // Imports may be as large as BankStore.MAX_ZIP_BYTES instead of the 1 MiB default that
        // body applies elsewhere.
        val bytes = body(s, BankStore.MAX_ZIP_BYTES)
        val ct = s.headers["content-type"] ?: ""
        val sum = try {
            // A bank is treated as a zip when the content type says so or when its bytes start
            // with "PK"; anything else is read as JSON.
            if (ct.startsWith("application/zip") || bytes.isZip()) Engine.banks.importZip(bytes)
            else Engine.banks.importJson(bytes)
        } catch (e: BankStore.ImportException) {
            // Only ImportException becomes a 400; any other failure reaches serve and is sent as
            // 500.
            throw ApiError(Response.Status.BAD_REQUEST, e.message ?: "import failed")
        }
        L.i("bank imported: ${sum.id} (${sum.count})")
        return json(buildJsonObject {
            put("id", sum.id)
            put("name", sum.name)
            put("count", sum.count)
        }.toString())
    }

    /**
     * Shared across requests and replaced whenever the configured catalog URL changes.
     */
    private var catalogClient: CatalogClient? = null

    private fun catalogClient(): CatalogClient {
        val url = Engine.config().catalogUrl
        // The cached client is reused only while its url equals the configured one; after a URL
        // change the next call builds a new client and stores it.
        return catalogClient?.takeIf { it.url == url } ?: CatalogClient(url).also { catalogClient = it }
    }

    private fun catalog(refresh: Boolean): Response {
        val cat = try {
            // Passes 0L when refresh=1 and 60_000L otherwise; any failure is reported as 503
            // rather than 500.
            catalogClient().catalog(if (refresh) 0L else 60_000L)
        } catch (e: Exception) {
            throw ApiError(Response.Status.SERVICE_UNAVAILABLE, "catalog unavailable: ${e.message}")
        }
        // Installed banks indexed by id, so each catalog entry can report the version already on
        // the TV.
        val inst = Engine.banks.list().associateBy { it.id }
        return json(buildJsonObject {
            put("updatedAt", cat.updatedAt)
            putJsonArray("banks") {
                for (b in cat.banks) addJsonObject {
                    put("id", b.id)
                    put("name", b.name)
                    put("subject", b.subject)
                    putJsonArray("grades") { b.grades.forEach { add(JsonPrimitive(it)) } }
                    b.term?.let { put("term", it) }
                    put("edition", b.edition)
                    put("description", b.description)
                    putJsonArray("tags") { b.tags.forEach { add(JsonPrimitive(it)) } }
                    put("version", b.version)
                    put("count", b.count)
                    put("size", b.size)
                    put("kind", b.kind)
                    put("installedVersion", inst[b.id]?.version)  // null unless this id is installed
                }
            }
        }.toString())
    }

    /**
     * Follows catalog, lookup, download, import, with 503 for catalog or download failures, 404
     * for an id missing from the catalog, and 400 for an import the store rejects.
     */
    private fun install(id: String): Response {
        val client = catalogClient()
        val cat = try {
            // Called with 0L, the same value the catalog route passes when refresh is asked for.
            client.catalog(0L)
        } catch (e: Exception) {
            throw ApiError(Response.Status.SERVICE_UNAVAILABLE, "catalog unavailable: ${e.message}")
        }
        val bank = cat.banks.find { it.id == id }
            ?: throw ApiError(Response.Status.NOT_FOUND, "bank not in catalog: $id")
        val bytes = try {
            client.download(cat, bank)
        } catch (e: Exception) {
            throw ApiError(Response.Status.SERVICE_UNAVAILABLE, "download failed: ${e.message}")
        }
        val sum = try {
            // The format is chosen by the catalog entry's URL suffix, not by sniffing bytes as
            // importBank does.
            if (bank.url.endsWith(".zip")) Engine.banks.importZip(bytes) else Engine.banks.importJson(bytes)
        } catch (e: BankStore.ImportException) {
            throw ApiError(Response.Status.BAD_REQUEST, e.message ?: "import failed")
        }
        L.i("bank installed from catalog: ${sum.id} v${sum.version}")
        return json(buildJsonObject {
            put("id", sum.id)
            put("name", sum.name)
            put("count", sum.count)
            put("version", sum.version)
        }.toString())
    }

    /**
     * Sends the stored JSON as is, or 404 when no bank has this id.
     */
    private fun bankContent(id: String): Response =
        json(Engine.banks.rawJson(id) ?: throw ApiError(Response.Status.NOT_FOUND, "bank not found"))

    /** The catalog bank json, parsed — "what's inside" before installing. */
    private fun catalogPreview(id: String): Response {
        val client = catalogClient()
        val cat = try {
            // Calls catalog() with its default argument, unlike install and the catalog route,
            // which pass an explicit value.
            client.catalog()
        } catch (e: Exception) {
            throw ApiError(Response.Status.SERVICE_UNAVAILABLE, "catalog unavailable: ${e.message}")
        }
        val bank = cat.banks.find { it.id == id }
            ?: throw ApiError(Response.Status.NOT_FOUND, "bank not in catalog: $id")
        val bytes = try {
            client.download(cat, bank)
        } catch (e: Exception) {
            throw ApiError(Response.Status.SERVICE_UNAVAILABLE, "download failed: ${e.message}")
        }
        return try {
            // The downloaded bytes are only previewed here, not imported; a bank the store cannot
            // read gives 400.
            json(Engine.banks.previewJson(bytes))
        } catch (e: BankStore.ImportException) {
            throw ApiError(Response.Status.BAD_REQUEST, e.message ?: "invalid bank")
        }
    }

    private fun samples(id: String, childId: String?, n: Int): Response {
        // An unknown or absent childId gives a null child, so pick gets null grade and term.
        val child = Engine.config().child(childId)
        if (!Engine.banks.exists(id)) throw ApiError(Response.Status.NOT_FOUND, "bank not found")
        // n is clamped to 1..20, so n=50 makes 20 draws; draws for which pick returns null are
        // dropped, so fewer questions can come back.
        val qs = (1..n.coerceIn(1, 20)).mapNotNull { Engine.banks.pick(id, child?.grade, child?.term) }
        return json(appJson.encodeToString(ListSerializer(Question.serializer()), qs))
    }

    private fun deleteBank(id: String): Response {
        // A bank still listed in any child's bankIds is refused with 409, naming those children.
        val using = Engine.config().children.filter { id in it.bankIds }.map { it.name }
        if (using.isNotEmpty()) {
            throw ApiError(Response.Status.CONFLICT, "bank in use by: ${using.joinToString()}")
        }
        // delete returns false for an unknown id, which becomes 404.
        if (!Engine.banks.delete(id)) throw ApiError(Response.Status.NOT_FOUND, "bank not found")
        return ok()
    }

    /**
     * The default limit, 1 shl 20, is 1,048,576 bytes; a missing or non-numeric Content-Length
     * gives 411 and a larger one gives 413, before any bytes are read.
     */
    private fun body(s: IHTTPSession, max: Int = 1 shl 20): ByteArray {
        val len = s.headers["content-length"]?.toIntOrNull()
            ?: throw ApiError(Response.Status.LENGTH_REQUIRED, "content-length required")
        if (len > max) throw ApiError(Response.Status.PAYLOAD_TOO_LARGE, "body too large")
        val buf = ByteArray(len)
        var off = 0
        // A single read may return fewer bytes than asked for, so the loop keeps reading until all
        // len bytes have arrived.
        while (off < len) {
            val n = s.inputStream.read(buf, off, len - off)
            // The stream ended before len bytes arrived; this IOException reaches serve and is
            // sent as 500.
            if (n < 0) throw IOException("unexpected end of body")
            off += n
        }
        return buf
    }

    /**
     * Also gives 400 when the body is valid JSON but not an object, for example an array.
     */
    private fun bodyObj(s: IHTTPSession): JsonObject = try {
        appJson.parseToJsonElement(body(s).decodeToString()).jsonObject
    } catch (e: ApiError) {
        // Re-thrown as is, so body's 411 and 413 are not turned into "invalid json".
        throw e
    } catch (e: Exception) {
        throw ApiError(Response.Status.BAD_REQUEST, "invalid json")
    }

    /**
     * Any primitive is accepted as its text content, so a JSON number is returned as its digits.
     */
    private fun JsonObject.str(k: String): String =
        this[k]?.jsonPrimitive?.content ?: throw ApiError(Response.Status.BAD_REQUEST, "missing $k")

    /**
     * toBooleanStrictOrNull accepts only the exact text true or false, so a JSON boolean or the
     * quoted string both pass, while "yes" or "TRUE" give 400.
     */
    private fun JsonObject.bool(k: String): Boolean =
        this[k]?.jsonPrimitive?.content?.toBooleanStrictOrNull()
            ?: throw ApiError(Response.Status.BAD_REQUEST, "missing or bad $k")

    /**
     * A missing key, a non-primitive value or a value that is not an integer all end in the same
     * 400.
     */
    private fun JsonObject.int(k: String): Int =
        runCatching { this[k]!!.jsonPrimitive.int }
            .getOrElse { throw ApiError(Response.Status.BAD_REQUEST, "missing or bad $k") }

    /**
     * Only the first two bytes are compared, and an array of 4 bytes or fewer is never taken for a
     * zip.
     */
    private fun ByteArray.isZip() =
        size > 4 && get(0).toInt() == 0x50 && get(1).toInt() == 0x4B  // "PK"

    private fun json(body: String) =
        newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body)

    private fun ok() = json("""{"ok":true}""")

    /**
     * The message is put into a built JsonObject, so quotes and other special characters in it are
     * escaped.
     */
    private fun error(status: Response.Status, msg: String) = newFixedLengthResponse(
        status, "application/json; charset=utf-8",
        buildJsonObject { put("error", msg) }.toString(),
    )

    /** Closes every connection after its response and adds the CORS headers. */
    private fun cors(r: Response): Response = r.apply {
        // With every connection closed after its reply, each request opens a new connection.
        addHeader("Connection", "close")
        addHeader("Access-Control-Allow-Origin", "*")
        addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type")
        addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS")
        // Allows browser preflights for private-network requests.
        addHeader("Access-Control-Allow-Private-Network", "true")
    }

    /**
     * Carries the HTTP status with the message; handlers throw it and serve turns it into the
     * error reply, and since it is private only this class can raise it.
     */
    private class ApiError(val status: Response.Status, message: String) : Exception(message)
}
