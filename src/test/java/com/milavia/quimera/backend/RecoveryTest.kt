/*
 * Feeds the SDK scripted answers from a MockWebServer, one queued response per request, and checks
 * how Init and Purchases recover from the request paths and the Crashlytics log. setUp loads a
 * config whose events all point back at this server, so every later call takes an answer from the
 * queue. newQuimera sets every retry wait to zero, so retries run at once. The tests cover which
 * error codes report, log in again, reload the config or just retry, and how failed requests and
 * exhausted attempts end.
 */
package com.milavia.quimera.backend

import com.milavia.quimera.Quimera
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.endsWithin
import com.milavia.quimera.logged
import com.milavia.quimera.modules.Init
import com.milavia.quimera.modules.Purchases
import com.milavia.quimera.newQuimera
import com.milavia.quimera.reports
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/**
 * Recovery on the backend's error codes and on failed requests, against answers given one by one.
 */
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val server = MockWebServer()
    private lateinit var quimera: Quimera

    /**
     * Every event in this config asks for user_id, response_code and purchase_json and points at
     * this server's host and port. For example, "init/login" is reached at /init/login/, while the
     * config itself is fetched from /init/config.
     */
    private fun config(vararg endpoints: String) = MockResponse().setBody(
        """{"status":"OK","data":{"json_version":"1","events_list":[""" + endpoints.joinToString(",") {
            """{"base":"${server.hostName}","port":"${server.port}","protocol":"http","endpoint":"$it",""" +
                    """"event_num":1,"module":"m","params":["user_id","response_code","purchase_json"]}"""
        } + "]}}"
    )

    private val allEvents = arrayOf("init/login", "init/first_open", "init/open_app", "purchases/purchase")
    /**
     * One success answer serves every call, and its token t2 is what the last check of the
     * error-code test expects to be kept.
     */
    private val ok = MockResponse().setBody("""{"status":"OK","data":{"user_id":"u1"},"tokens":{"api_token":"t2","game_operation":"g2"}}""")

    private fun refused(errorValue: String) = MockResponse().setResponseCode(401)
        .setBody("""{"status":"ERROR","data":{"error_value":"$errorValue","code":"401","msg":"refused"}}""")

    /**
     * The paths of the requests the server took since the last call.
     */
    private fun paths() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { it.path }.toList()

    @Before
    fun setUp() {
        server.start()
        quimera = newQuimera(server.url("/").toString())
        server.enqueue(config(*allEvents))
        quimera.getConfig()
        // Takes the config request off the server so that paths() starts empty in each test.
        server.takeRequest()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun errorCodesOfACallAreHandledByTheirGroup() {
        val purchase = "/purchases/purchase/"
        // Each case pairs the queued answers with the paths expected. 001, 099 and a 500 end the
        // call at once; 003 logs in and retries; 005 reloads the config and retries; 012 just
        // retries. The list at the end expects only 001 and 099 to report.
        val cases = listOf(
            listOf(refused("001")) to listOf(purchase),
            listOf(refused("003"), ok, ok) to listOf(purchase, "/init/login/", purchase),
            listOf(refused("005"), config(*allEvents), ok) to listOf(purchase, "/init/config", purchase),
            listOf(refused("012"), ok) to listOf(purchase, purchase),
            listOf(refused("099")) to listOf(purchase),
            listOf(MockResponse().setResponseCode(500)) to listOf(purchase)
        )
        val reported = mutableListOf<Boolean>()

        cases.forEach { (answers, expected) ->
            val reportsBefore = reports().size
            answers.forEach { server.enqueue(it) }
            // Attempt 0 leaves each case its retries.
            runBlocking { Purchases.purchase("0", "{}", 0) }
            assertEquals(expected, paths())
            reported.add(reports().size > reportsBefore)
        }

        assertEquals(listOf(true, false, false, false, true, false), reported)
        assertEquals("t2", SDKConfig.tokens.apiToken)
    }

    @Test
    fun tokenErrorOnTheLastAttemptEndsInAReport() {
        server.enqueue(refused("003"))

        // At attempt 3 a 003 leads to no new login, only a report. endsWithin fails the test
        // instead of letting it hang.
        assertTrue(endsWithin { runBlocking { Purchases.purchase("0", "{}", 3) } })
        assertEquals(listOf("/purchases/purchase/"), paths())
        assertTrue(reports().any { it.contains("purchase calls max attempts") })
    }

    @Test
    fun refusedOrFailedLoginIsNoSuccessForAStoredUser() {
        // A stored userId makes this a returning user's login. Neither a refusal nor a 500 counts
        // as success, and each is tried only once.
        SDKConfig.sharedPreferences.edit().putString("userId", "u0").apply()

        listOf(refused("001"), MockResponse().setResponseCode(500)).forEach { answer ->
            server.enqueue(answer)
            assertFalse(runBlocking { Init.login(0) })
        }
        assertEquals(List(2) { "/init/login/" }, paths())
    }

    @Test
    fun configRetriesThreeTimesThenRaisesTheErrorFlag() {
        // Each round queues four answers, for the first try plus three retries.
        listOf(MockResponse().setResponseCode(500), refused("004")).forEach { answer ->
            repeat(4) { server.enqueue(answer) }

            // A config that never lands leaves getConfig returning an empty map with
            // configErrorFlag raised, and each round reports once.
            assertEquals(emptyMap<String, String?>(), quimera.getConfig())
            assertEquals(List(4) { "/init/config" }, paths())
            assertTrue(SDKConfig.configErrorFlag)
        }
        assertEquals(2, reports().count { it.startsWith("Config method not landed") })
    }

    @Test
    fun failedRequestsAreRetriedThenReported() {
        // With the server shut down every request fails outright, so each call retries up to
        // attempt 3 and then records one exception.
        server.shutdown()

        assertFalse(runBlocking { Init.login(0) })
        runBlocking { Init.first_open(0) }
        runBlocking { Init.open_app(0) }
        runBlocking { Purchases.purchase("0", "{}", 0) }

        listOf("login", "first_open", "open_app", "purchase").forEach {
            assertEquals(it, 1, logged("Trying $it again, attempt number: 3"))
        }
        assertEquals(4, reports().count { it == "Non-fatal exception recorded" })
    }

    @Test
    fun eventTheConfigLacksReloadsTheConfigThenCalls() {
        // With its events removed, the loaded config has none for purchase, so purchase is
        // expected to fetch /init/config first and then call.
        SDKConfig.configWW = SDKConfig.configWW!!.copy(events_list = emptyList())
        server.enqueue(config(*allEvents))
        server.enqueue(ok)

        runBlocking { Purchases.purchase("0", "{}", 0) }

        assertEquals(listOf("/init/config", "/purchases/purchase/"), paths())
    }
}
