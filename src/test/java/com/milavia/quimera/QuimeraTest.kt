/*
 * Drives a Quimera against a QuimeraBackend on loopback and checks, through the backend's records,
 * which events the SDK sends and with which params. Each test gets its own server and a fresh SDK
 * state from newQuimera. Because setConfig and sendPurchaseInfo finish on their own, the tests
 * wait on the SDK's "Finished" log lines, counted by logged. The Robolectric SharedPreferences
 * keep userId across the two Quimera instances of one test, and a second open with that userId is
 * expected to skip first_open.
 */
package com.milavia.quimera

import android.os.Build
import com.milavia.quimera.stubs.QuimeraBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/**
 * getConfig, setConfig and sendPurchaseInfo as the app calls them, against the backend's
 * replacement.
 */
@RunWith(RobolectricTestRunner::class)
class QuimeraTest {
    /**
     * Each test instance starts its own server on a free port. It is a var so that a test can swap
     * in a restarted server.
     */
    private var backend = QuimeraBackend().start()
    private lateinit var quimera: Quimera

    private val events get() = backend.records.map { it.event }

    @Before
    fun setUp() {
        quimera = newQuimera(backend.url)
    }

    @After
    fun tearDown() = backend.stop()

    private fun openApp(params: Map<String, String?>) {
        quimera.getConfig()
        quimera.setConfig(params)
        // The wait counts every "setConfig: Finished" so far, so openApp works once per test. A
        // second open must wait for a count of 2.
        assertTrue(waitUntil { logged("setConfig: Finished") == 1 })
    }

    @Test
    fun getConfigReturnsTheDeveloperKeysAndFillsWhatTheDeviceKnows() {
        val developerDict = quimera.getConfig()

        assertEquals(setOf("player_id", "player_level"), developerDict!!.keys)
        // The device fields are checked against what Robolectric reports; version_os is "Android"
        // joined to the release with no space.
        assertEquals("Android" + Build.VERSION.RELEASE, SDKConfig.privateDict["version_os"])
        assertEquals(RuntimeEnvironment.getApplication().packageName, SDKConfig.privateDict["bundle_id"])
        assertEquals(Locale.getDefault().toString(), SDKConfig.privateDict["lang"])
    }

    @Test
    fun setConfigLogsInAndSendsFirstOpenOnTheFirstOpenOnly() {
        openApp(mapOf("player_id" to "p1", "player_level" to null))

        assertEquals(listOf("login", "first_open", "open_app"), events)
        val userId = SDKConfig.sharedPreferences.getString("userId", "")!!
        assertTrue(userId.isNotEmpty())
        // A null developer value reaches the backend as an empty string, and user_id is the one
        // login saved.
        assertEquals(mapOf("user_id" to userId, "player_id" to "p1", "player_level" to ""),
            backend.records[2].params.filterKeys { it in setOf("user_id", "player_id", "player_level") })

        // Clearing only the records keeps the server's issued tokens. The second Quimera's login
        // is expected to carry the stored userId, and no first_open follows.
        backend.records.clear()
        quimera = newQuimera(backend.url)
        quimera.getConfig()
        quimera.setConfig(mapOf("player_id" to "p1"))
        assertTrue(waitUntil { logged("setConfig: Finished") == 2 })
        assertEquals(listOf("login", "open_app"), events)
        assertEquals(userId, backend.records[0].params["user_id"])
    }

    @Test
    fun sendPurchaseInfoSendsTheStoredJsonOnce() {
        openApp(emptyMap())
        val purchases = { backend.records.filter { it.event == "purchase" }.map { it.params["response_code"] to it.params["purchase_json"] } }
        val send = { code: String, json: String ->
            val finished = logged("sendPurchaseInfo: Finished")
            quimera.sendPurchaseInfo(code, json)
            assertTrue(waitUntil { logged("sendPurchaseInfo: Finished") == finished + 1 })
        }

        // A "-400" call sends nothing but keeps its JSON. The next call sends the kept JSON with
        // its own code and uses it up. Traced: A goes out with 0; the next 0 finds nothing kept
        // and sends ""; B goes out with 7 and C is dropped; D is sent as is.
        quimera.sendPurchaseInfo("-400", "A")
        assertEquals(emptyList<Any>(), purchases())
        send("0", "")
        send("0", "")
        quimera.sendPurchaseInfo("-400", "B")
        send("7", "C")
        send("0", "D")

        assertEquals(listOf("0" to "A", "0" to "", "7" to "B", "0" to "D"), purchases())
    }

    @Test
    fun restartedBackendRefusesTheTokenAndThePurchaseLandsAfterANewLogin() {
        openApp(emptyMap())
        val port = backend.port
        backend.stop()
        // Restarting on the same port keeps the SDK's address valid but empties tokensByUser, so
        // the next event is refused with 003.
        backend = QuimeraBackend(port).start()

        quimera.sendPurchaseInfo("0", "A")

        assertTrue(waitUntil { logged("sendPurchaseInfo: Finished") == 1 })
        // The backend does not record a refused call. The SDK logs in again and retries, so only
        // login and purchase appear.
        assertEquals(listOf("login", "purchase"), events)
        assertEquals("A", backend.records[1].params["purchase_json"])
    }
}
