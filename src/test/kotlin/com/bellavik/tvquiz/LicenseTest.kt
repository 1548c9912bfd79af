/*
 * Drives the licence and activation-code endpoints of a full TvApp under Robolectric and reads
 * each reply as a status code and JSON. It also runs one licence renewal against a local stub
 * server. Engine outlives each test, so a switch flipped here is set back before the test ends.
 */
package com.bellavik.tvquiz

import android.content.Context
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The licence, the activation code and the licence renewal. */
@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val tv = TvApp()

    @After fun close() = tv.close()

    @Test fun licenceIsCheckedBeforeItIsInstalledAndItsStatusShown() {
        val token = tv.pair()
        val held = Engine.license.text()
        assertEquals("license required", tv.api("POST", "/api/license", "{}")["error"])
        // A two-part token whose signature does not check out is reported as bad_signature.
        assertEquals("license bad_signature", tv.api("POST", "/api/license", """{"license":"e30.AAAA"}""")["error"])
        val st = tv.api("GET", "/api/license", token = token).json
        assertEquals(held, st["license"]?.jsonPrimitive?.content)
        // The reported state is the name of Engine's status enum in lower case.
        assertEquals(Engine.license.status().state.name.lowercase(), st["licenseState"]!!.jsonObject["state"]!!.jsonPrimitive.content)
    }

    @Test fun activationCodeUnlocksProUnlessThePromotionIsClosed() {
        val token = tv.pair()
        // A code of the wrong shape is refused with 400.
        assertEquals(400, tv.api("POST", "/api/promo", """{"code":"123"}""", token).code)
        assertEquals("pro", tv.api("POST", "/api/promo", """{"code":"666888"}""", token)["edition"])
        assertEquals("pro", tv.api("GET", "/api/ping")["edition"])
        // Closing the promotion turns the edition back to free, although the code was accepted.
        Engine.setPromoClosed(true)
        assertEquals("promo closed", tv.api("POST", "/api/promo", """{"code":"666888"}""", token)["error"])
        assertEquals("free", tv.api("GET", "/api/ping")["edition"])
        Engine.setPromoClosed(false)
    }

    @Test fun renewalMeetsTheServersRefusalAndTheOldLicenceStays() {
        // Seeds a stored licence under the "license" key of the "engine" preferences, so renewal
        // has something to send.
        tv.app.getSharedPreferences("engine", Context.MODE_PRIVATE).edit().putString("license", "old.licence").commit()
        var asked = ""
        // The stub answers the renew path with a refusal body and keeps the request body for the
        // checks below.
        val server = serve(18686, mapOf("/prod-api/api/v1/tvq/renew" to """{"code":403,"msg":"refused"}""".toByteArray())) { _, body -> asked = body }
        try {
            // renewNow is private, so it is called through reflection.
            LicenseRenewer::class.java.getDeclaredMethod("renewNow").apply { isAccessible = true }.invoke(LicenseRenewer)
        } finally {
            server.stop(0)
        }
        assertTrue(asked, asked.contains("\"license\":\"old.licence\"") && asked.contains("\"deviceId\":\"${Engine.deviceId}\""))
        // The refusal leaves the stored licence untouched.
        assertEquals("old.licence", Engine.license.text())
    }
}
