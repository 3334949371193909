/*
 * Checks SDKConfig's saved state and token rules directly. A QuimeraBackend runs so that
 * newQuimera's Quimera and a real getConfig have somewhere to go. recoverState is tested after a
 * config has saved its state, resetSharedPreferencesAndTokens against preference keys it removes
 * and keeps, and updateToken against the "null" placeholder.
 */
package com.milavia.quimera

import com.milavia.quimera.stubs.QuimeraBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules of the SDK's shared state.
 */
@RunWith(RobolectricTestRunner::class)
class SDKConfigTest {
    private val backend = QuimeraBackend().start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun recoverStateBringsBackWhatTheLastConfigSavedWhereMemoryLacksIt() {
        val quimera = newQuimera(backend.url)
        // In a fresh Robolectric app no configWW has been saved yet, so recoverState finds no
        // config and returns false.
        assertFalse(SDKConfig.recoverState())

        quimera.getConfig()
        val configWW = SDKConfig.configWW
        val privateDict = SDKConfig.privateDict.toMap()
        SDKConfig.configWW = null
        SDKConfig.privateDict.clear()
        SDKConfig.developerDict.clear()
        // developerDict is left non-empty, so recoverState must keep its content instead of
        // loading the saved one.
        SDKConfig.developerDict["player_id"] = "kept"

        assertTrue(SDKConfig.recoverState())
        assertEquals(configWW, SDKConfig.configWW)
        // Entries whose value was null are not expected back from the saved dictionary.
        assertEquals(privateDict.filterValues { it != null }, SDKConfig.privateDict)
        assertEquals(mapOf("player_id" to "kept"), SDKConfig.developerDict)
    }

    @Test
    fun resetWipesWhatAConfigWritesAndKeepsTheUserAndTheStoredPurchase() {
        newQuimera(backend.url)
        val keys = listOf("configWW", "json_version", "privateDict", "developerDict", "codError",
            "userId", "manufacturer", "purchase_Json")
        // All eight keys are set, so the check after the reset shows exactly which three it
        // spares.
        SDKConfig.sharedPreferences.edit().apply { keys.forEach { putString(it, "{}") } }.commit()
        SDKConfig.privateDict["lang"] = "en"
        SDKConfig.developerDict["player_id"] = null
        SDKConfig.configErrorFlag = true
        SDKConfig.updateToken("login", "token", "operation")

        SDKConfig.resetSharedPreferencesAndTokens()

        assertEquals(listOf("userId", "manufacturer", "purchase_Json"), keys.filter { SDKConfig.sharedPreferences.contains(it) })
        assertTrue(SDKConfig.privateDict.isEmpty() && SDKConfig.developerDict.isEmpty())
        assertFalse(SDKConfig.configErrorFlag)
        // clear leaves both tokens as empty strings.
        assertEquals("" to "", SDKConfig.tokens.apiToken to SDKConfig.tokens.gameOperation)
    }

    @Test
    fun updateTokenKeepsATokenTheResponseLacked() {
        newQuimera(backend.url)
        SDKConfig.updateToken("login", "token", "operation")

        // The "null" apiToken keeps "token", while gameOperation takes the new value.
        SDKConfig.updateToken("purchase", "null", "operation2")

        assertEquals("token" to "operation2", SDKConfig.tokens.apiToken to SDKConfig.tokens.gameOperation)
    }
}
