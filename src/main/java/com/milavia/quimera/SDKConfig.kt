package com.milavia.quimera

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.milavia.quimera.backend.models.Data
import com.milavia.quimera.tools.Log
import com.milavia.quimera.tools.Token

/**
 * State shared by the whole SDK: the app's context, the loaded config, the dictionaries of
 * params and the tokens of the backend.
 */
object SDKConfig {
    lateinit var context: Context
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Address of the Quimera backend; the app may point it elsewhere.
     */
    var baseUrl = "http://localhost:8080/"
    const val sdkVersion = "1.0.0"
    val tokens = Token()

    /**
     * Seconds each retry waits, indexed by attempt.
     */
    var attemptTime = longArrayOf(2, 4, 8)

    var configWW: Data? = null
    val privateDict: MutableMap<String, String?> = linkedMapOf()
    val developerDict: MutableMap<String, String?> = linkedMapOf()

    /**
     * Raised when a config run ends; read by busy waits on other threads.
     */
    @Volatile
    var configFlag = false
    var configErrorFlag = false
    var configLandedState = false

    /**
     * Brings back the config and both dictionaries saved by the last config, where memory lacks
     * them.
     *
     * @return True when a config is at hand.
     */
    fun recoverState(): Boolean {
        val gson = Gson()
        val dictType = object : TypeToken<Map<String, String?>>() {}.type
        if (configWW == null) {
            configWW = gson.fromJson(sharedPreferences.getString("configWW", null), Data::class.java)
        }
        if (privateDict.isEmpty()) {
            sharedPreferences.getString("privateDict", null)?.let { privateDict.putAll(gson.fromJson(it, dictType)) }
        }
        if (developerDict.isEmpty()) {
            sharedPreferences.getString("developerDict", null)?.let { developerDict.putAll(gson.fromJson(it, dictType)) }
        }
        return configWW != null
    }

    /**
     * Wipes what a fresh config writes, the error state and the tokens. userId, manufacturer and
     * purchase_Json stay.
     */
    fun resetSharedPreferencesAndTokens() {
        sharedPreferences.edit()
            .remove("configWW")
            .remove("json_version")
            .remove("privateDict")
            .remove("developerDict")
            .remove("codError")
            .apply()
        privateDict.clear()
        developerDict.clear()
        configErrorFlag = false
        tokens.clear()
    }

    /**
     * Keeps the tokens a response brought; a missing token arrives as "null" and keeps the old one.
     */
    fun updateToken(methodName: String, apiToken: String, gameOperation: String) {
        if (apiToken != "null") tokens.apiToken = apiToken
        if (gameOperation != "null") tokens.gameOperation = gameOperation
        Log.logGeneralMsg("$methodName: tokens updated")
    }
}
