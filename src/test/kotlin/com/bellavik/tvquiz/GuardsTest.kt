/*
 * Checks LicenseGuard and OwnerGuard with a key pair generated in the test, so any payload can be
 * signed, plus an in-memory store and a clock the tests move by hand. sign turns a JSON payload
 * into a token: the payload in standard Base64, a dot, then the signature in URL-safe Base64.
 * licence and ticket build the two payload kinds on top of sign. Each guard reads time only
 * through the lambda over the local now, so expiry, nonce lifetimes and phone recency follow the
 * exact steps each test takes.
 */
package com.bellavik.tvquiz

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** LicenseGuard and OwnerGuard, each with a key pair made here: the app's key has no private half here. */
class GuardsTest {
    /**
     * JUnit 4 builds a new instance per test method, so each test signs with its own fresh 256-bit
     * EC pair.
     */
    private val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val day = LicenseGuard.DAY_MS

    /**
     * The with parameter lets a test sign with a second key to provoke BAD_SIGNATURE.
     */
    private fun sign(payload: String, with: KeyPair = keys): String {
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(with.private); update(payload.toByteArray()) }.sign()
        return Base64.getEncoder().encodeToString(payload.toByteArray()) + "." + Base64.getUrlEncoder().encodeToString(sig)
    }

    /**
     * One map serves both Store interfaces. A null value deletes the key, so clearing looks the
     * same as never writing.
     */
    private class MapStore : LicenseGuard.Store, OwnerGuard.Store {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
    }

    /**
     * Times go in as milliseconds and are written as whole seconds, dropping the remainder. typ is
     * pasted in raw, so a caller passes a complete "typ" field with its trailing comma.
     */
    private fun licence(issued: Long, expires: Long, device: String = "tv1", typ: String = "") =
        sign("""{$typ"deviceId":"$device","plan":"pro","issuedAt":${issued / 1000},"expiresAt":${expires / 1000}}""")

    @Test fun licenceNeedsSignatureThisDeviceAFutureEndAndNoOlderEnd() {
        var now = 100 * day
        val guard = LicenseGuard(keys.public, "tv1", MapStore()) { now }
        assertEquals(LicenseGuard.State.NONE, guard.status().state)
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        assertEquals(LicenseGuard.Install.BAD_SIGNATURE,
            guard.install(sign("""{"deviceId":"tv1","issuedAt":1,"expiresAt":99999999999}""", other)))
        // This payload is signed with the right key yet refused as BAD_SIGNATURE because it
        // carries the owner-ticket typ, so a ticket cannot pass as a licence.
        assertEquals(LicenseGuard.Install.BAD_SIGNATURE, guard.install(licence(now, now + day, typ = "\"typ\":\"owner-ticket\",")))
        assertEquals(LicenseGuard.Install.OTHER_DEVICE, guard.install(licence(now, now + 40 * day, device = "tv2")))
        assertEquals(LicenseGuard.Install.EXPIRED, guard.install(licence(now - 9 * day, now - day)))
        assertEquals(LicenseGuard.Install.OK, guard.install(licence(now, now + 40 * day)))
        // Issued a day later, but it ends at day 135, before the installed end at day 140, so it
        // is refused as OLDER.
        assertEquals(LicenseGuard.Install.OLDER, guard.install(licence(now + day, now + 35 * day)))
        val st = guard.status()
        assertEquals(LicenseGuard.State.VALID, st.state)
        assertEquals(40, st.daysLeft)
        assertEquals("pro", st.plan)
        // Leaves 40 days minus (11 days minus 1 ms) on the licence, that is 29 days and 1 ms.
        now += 11 * day - 1
        assertEquals("29.x days left counts as 30: not due", false, guard.renewDue())
        now += 1
        assertEquals(true, guard.renewDue())
        // The clock reaches day 141, past the end at day 140.
        now += 30 * day
        assertEquals(LicenseGuard.State.EXPIRED, guard.status().state)
    }

    @Test fun clockSetBackDoesNotReviveALicenceButANewerOneResetsTheSeenTime() {
        var now = 100 * day
        val guard = LicenseGuard(keys.public, "tv1", MapStore()) { now }
        assertEquals(LicenseGuard.Install.OK, guard.install(licence(now, now + 10 * day)))
        now += 20 * day
        // The licence ended at day 110, and day 120 is recorded here as seen.
        guard.now()                       // the TV saw this time
        now -= 15 * day                   // then the clock is set back
        // The wall clock reads day 105, before the end, but the status goes by the later seen
        // time.
        assertEquals(LicenseGuard.State.EXPIRED, guard.status().state)
        // The new licence ends at day 135, after the seen day 120, so it installs and shows VALID.
        assertEquals(LicenseGuard.Install.OK, guard.install(licence(now, now + 30 * day)))
        assertEquals(LicenseGuard.State.VALID, guard.status().state)
    }

    /**
     * Tickets share the signing key with licences, so only the typ field sets the two kinds apart.
     */
    private fun ticket(uid: Long, nonce: String, device: String = "tv1") =
        sign("""{"typ":"owner-ticket","v":1,"uid":$uid,"deviceId":"$device","nonce":"$nonce"}""")

    @Test fun ownerTicketIsCheckedForSignatureTvAndAFreshUnusedNonce() {
        var now = 1_000_000L
        val owners = OwnerGuard(keys.public, "tv1", MapStore(), { now })
        val n1 = owners.nonce()!!
        // The clock has not moved, so a second nonce in the same second comes back as null.
        assertNull("one nonce a second", owners.nonce())
        assertEquals(OwnerGuard.Check.BAD_TICKET, owners.pair("junk", "p").check)
        // The refused checks here do not use up n1, because it still pairs on the next line.
        assertEquals(OwnerGuard.Check.OTHER_TV, owners.pair(ticket(7, n1, "tv2"), "p").check)
        val paired = owners.pair(ticket(7, n1), "p")
        assertEquals(OwnerGuard.Check.OK, paired.check)
        assertEquals(7L, owners.phone(paired.token)!!.uid)
        assertEquals("replay", OwnerGuard.Check.BAD_NONCE, owners.pair(ticket(7, n1), "p").check)
        // Two seconds pass, enough to get past the one-nonce-a-second limit.
        now += 2_000
        val n2 = owners.nonce()!!
        now += OwnerGuard.NONCE_TTL_MS + 1
        assertEquals("expired", OwnerGuard.Check.BAD_NONCE, owners.login(ticket(7, n2), "p").check)
        val n3 = owners.nonce()!!
        // uid 8 was never paired, so login refuses it; in this test only pair adds an owner.
        assertEquals(OwnerGuard.Check.NOT_OWNER, owners.login(ticket(8, n3), "p").check)
        now += 2_000
        assertEquals(OwnerGuard.Check.OK, owners.login(ticket(7, owners.nonce()!!), "p2").check)
        // Two phones were added for uid 7, yet the owner is listed once.
        assertEquals(listOf(7L), owners.owners().map { it.uid })
        assertTrue(owners.removeOwner(7))
        // Removing the owner also drops both phones paired under it.
        assertEquals(emptyList<OwnerGuard.Phone>(), owners.phones())
    }

    /**
     * pairLocal needs no ticket. Each pairing comes two minutes after the last, so every phone has
     * a distinct last-used time. Touching first just before the final pairing makes p0 the least
     * recently used. With MAX_PHONES + 1 pairings, p0 is the one dropped.
     */
    @Test fun phonesAreCappedKeepingTheMostRecentlyUsed() {
        var now = 0L
        val owners = OwnerGuard(keys.public, "tv1", MapStore(), { now })
        val first = owners.pairLocal("first").token
        repeat(OwnerGuard.MAX_PHONES - 1) { now += 120_000; owners.pairLocal("p$it") }
        now += 120_000
        owners.phone(first)               // used just now: kept
        owners.pairLocal("last")
        assertEquals(OwnerGuard.MAX_PHONES, owners.phones().size)
        assertTrue(owners.phone(first) != null)
        assertTrue(owners.phones().none { it.name == "p0" })
    }
}
