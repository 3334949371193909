/*
 * Runs the SDK's startup sequence against the backend: config, login, first_open and open_app.
 * Each call retries itself recursively, waiting SDKConfig.attemptTime seconds before each new
 * attempt, and reports to Crashlytics once attempts run out. config fetches the remote
 * configuration, stores it in SDKConfig.configWW and shared preferences, and fills empty event
 * parameters in SDKConfig.privateDict with device, locale, network and app values. login stores
 * the returned user id, and first_open adds the referrer before sending its event; all of them
 * read and write the shared SDKConfig state and preferences.
 */
package com.milavia.quimera.modules

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.InterfaceAPIService
import com.milavia.quimera.backend.QuimeraAPIService
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import com.milavia.quimera.tools.Tools
import java.util.Locale

object Init {
    private const val moduleName = "init"

    /**
     * A fresh call (all flags false, attempt 0) clears preferences and tokens before requesting.
     * Exceptions from configRequest lead to another call with retryError true and attemptNumber +
     * 1, up to attempt 3. For example, a failure at attempt 0 waits attemptTime[0] seconds, then
     * runs attempt 1, and a failure at attempt 3 goes to Crashlytics. Indexes 0 to 2 are used, so
     * attemptTime needs at least three entries.
     */
    suspend fun config(
        fromError: Boolean = false,
        recoverError: Boolean = false,
        retryError: Boolean = false,
        attemptNumber: Int = 0
    ) {
        // Shadows the object's "init" constant, so logs from this method are tagged "config".
        val moduleName = "config"

        if (!fromError && !retryError && !recoverError && (attemptNumber == 0)) {
            // Retries skip the reset, so a retry does not wipe state that an earlier attempt may
            // already have stored.
            SDKConfig.resetSharedPreferencesAndTokens()
        }

        if (recoverError) Log.logErrorRecovering(moduleName)
        // Only the 2xx path in configRequest sets this back to true, so any other outcome leaves
        // it false.
        SDKConfig.configLandedState = false
        try {
            configRequest(fromError, attemptNumber)
        } catch (exc: Exception) {
            // > retry
            if (attemptNumber < 3) {
                Log.logErrorNewAttemptWait(moduleName, attemptNumber)
                // attemptTime holds seconds; the value is turned into milliseconds, and the sleep
                // holds the current thread for the whole wait.
                Thread.sleep(SDKConfig.attemptTime[attemptNumber] * 1000)
                Log.logErrorNewAttempt(moduleName, attemptNumber + 1)
                config(false, false, true, attemptNumber + 1)
            } else {
                // > error 3er attempt
                Log.logErrorMsg("Config recover failed - error send to crashlytic", null)
                //crashlytics
                Error.sendToCrashlytics("Config method not landed ", exc)
            }
        }
        // Nested retries pass retryError = true, so only the outermost call sets configFlag, after
        // the whole retry chain has returned, whether or not config landed.
        if (!retryError) SDKConfig.configFlag = true
    }

    /**
     * Handles three outcomes: 2xx stores the data, 4xx branches on error_value, and any other code
     * retries. Retries started here call config, not this method, with retryError true, so the
     * reset is skipped and no exception reaches config's catch.
     */
    private suspend fun configRequest(
        fromError: Boolean,
        attemptNumber: Int
    ) {
        val moduleName = "config"
        val preferences = SDKConfig.sharedPreferences

        // Filled only when fromError is true; it holds privateDict as it was before this response
        // overwrote any values.
        var previousPrivate: Map<String, String?> = linkedMapOf()

        Log.logGeneralMsg("STARTING ${moduleName.uppercase()}")
        Log.logRequestMsg(
            SDKConfig.baseUrl + "init/" + moduleName,
            SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion),
            null
        )
        //API CALL
        val retrofit = QuimeraAPIService.getRetrofit(SDKConfig.baseUrl)
        val service = retrofit.create(InterfaceAPIService::class.java)
        val response = service.config(
            SDKConfig.sdkVersion, SDKConfig.tokens.apiToken, SDKConfig.tokens.gameOperation,
            "init/${moduleName}"
        )
        var responseData: MilaviaResponse? = null

        // For a 4xx response the JSON error body is parsed into the same MilaviaResponse type. Any
        // other failing code leaves responseData null.
        if (response.isSuccessful) {
            responseData = response.body()
        } else if (response.code() in 400..499) {
            val errorBodyString = response.errorBody()?.string()
            responseData = Gson().fromJson(errorBodyString, object : TypeToken<MilaviaResponse>() {}.type)
        }
        if (response.isSuccessful) {
            Log.logResponseMsg(SDKConfig.baseUrl + "init/" + moduleName, responseData)
            SDKConfig.configLandedState = true
            // The device's ANDROID_ID serves as the manufacturer value.
            val manufacturerId = Settings.Secure.getString(
                SDKConfig.context.contentResolver, Settings.Secure.ANDROID_ID
            )
            // Read before it is overwritten on the next line. The default is the current id, so on
            // a first run the old and new values are equal.
            val oldManufacturer = preferences.getString("manufacturer", manufacturerId)
            preferences.edit().putString("manufacturer", manufacturerId).apply()
            if (fromError) {
                previousPrivate = SDKConfig.privateDict.toMap()
            }
            // The same configWW is written to preferences again at the end, after the dictionaries
            // are filled.
            SDKConfig.configWW = responseData?.data
            preferences.edit().putString("configWW", Gson().toJson(SDKConfig.configWW)).apply()
            // fill every event parameter that has no value yet
            responseData?.data?.events_list?.forEach { event ->
                event.params.forEach eventFor@{ param ->
                    val paramValue = SDKConfig.privateDict[param]
                    // Parameters that already hold a non-empty value are kept, so only null or
                    // empty entries are filled.
                    if (paramValue != null && paramValue != "") return@eventFor
                    var telephonyManager: TelephonyManager?
                    var value: String?
                    when (param) {
                        "version_os" -> {
                            value = "Android" + Build.VERSION.RELEASE
                        }
                        "user_agent" -> {
                            value = System.getProperty("http.agent")
                        }
                        "manufacturer" -> {
                            value = manufacturerId
                        }
                        "store" -> {
                            value = "google play"
                        }
                        "device_name" -> {
                            value = Build.MANUFACTURER + " " + Build.DEVICE + " (" + Build.PRODUCT + ")"
                        }
                        "old_manufacturer" -> {
                            // Falls back to the current id when no earlier value was stored or it
                            // was empty.
                            if (oldManufacturer.isNullOrEmpty()) value = manufacturerId
                            else value = oldManufacturer
                        }
                        "version_sdk" -> {
                            value = SDKConfig.sdkVersion
                        }
                        "referrer" -> {
                            // Left empty here; first_open later puts the fetched referrer URL into
                            // privateDict.
                            value = ""
                        }
                        "country" -> {
                            telephonyManager = (SDKConfig.context.getSystemService(Context.TELEPHONY_SERVICE) as
                                    TelephonyManager)
                            value = telephonyManager.networkCountryIso
                        }
                        "lang" -> {
                            value = Locale.getDefault().toString()
                        }
                        "isp" -> {
                            telephonyManager =
                                (SDKConfig.context.getSystemService(Context.TELEPHONY_SERVICE) as
                                        TelephonyManager)
                            value = telephonyManager.networkOperatorName
                        }
                        "connection_type" -> {
                            value = Tools.getConnectionType()
                        }
                        "ip" -> {
                            value = Tools.getCurrentIP()
                        }
                        "user_id" -> {
                            // Left empty here; login puts the returned user id into privateDict.
                            value = ""
                        }
                        "purchase_json", "response_code" -> {
                            value = ""
                        }
                        "bundle_id" -> {
                            value = SDKConfig.context.packageName
                        }
                        else -> {
                            // Parameters this SDK cannot supply get null and are also added to
                            // developerDict below.
                            value = null
                        }
                    }
                    // Runs once per parameter checked and replaces an empty device_name with
                    // Build.PRODUCT.
                    if (SDKConfig.privateDict["device_name"] == "") SDKConfig.privateDict.put(
                        "device_name", Build.PRODUCT
                    )
                    // Overwrites even with an empty string, so placeholders such as referrer exist
                    // as keys from this point on.
                    SDKConfig.privateDict.put(param, value)
                    if (value == null) {
                        SDKConfig.developerDict.put(param, null)
                    }
                }
            }
            //write saved variables back from previous
            if (fromError) {
                // For each developerDict key, privateDict takes the value from the snapshot; keys
                // missing from the snapshot become null.
                SDKConfig.developerDict.forEach {
                    SDKConfig.privateDict.put(it.key, previousPrivate[it.key])
                }
            }
            // The version, both dictionaries and configWW are saved only on this success path.
            preferences.edit().putString("json_version", responseData?.data?.json_version).apply()
            preferences.edit().putString("developerDict", Gson().toJson(SDKConfig.developerDict)).apply()
            preferences.edit().putString("privateDict", Gson().toJson(SDKConfig.privateDict)).apply()
            preferences.edit().putString("configWW", Gson().toJson(SDKConfig.configWW)).apply()
        } else if (response.code() in 400..499) {
            // 4xx responses carry an error body
            Log.logResponseMsg(SDKConfig.baseUrl + "init/" + moduleName, responseData)
            //manage response errors
            when (responseData?.data?.error_value) {
                "001", "002" -> {
                    //No retry
                    Error.sendToCrashlytics("Config failed: CodError: ${(responseData?.data?.code)}: ${(responseData?.data?.msg)}", null)
                }
                //Attempt recovery
                "003", "004", "005", "006", "007", "008", "009", "010", "011",
                "012", "013", "014", "015", "016", "017", "018", "019", "020",
                "021", "022", "023", "024", "025", "026" -> {
                    // > retry
                    if (attemptNumber < 3) {
                        // This retry runs inside the current call, so the caller's config returns
                        // only after the whole nested chain has finished.
                        Log.logErrorNewAttemptWait(moduleName, attemptNumber)
                        Thread.sleep(SDKConfig.attemptTime[attemptNumber] * 1000)
                        Log.logErrorNewAttempt(moduleName, attemptNumber + 1)
                        config(false, false, true, attemptNumber + 1)
                        // > if maxret send error to crashlyc
                    } else {
                        Log.logErrorMsg("Config recover failed - error send to crashlytic", null)
                        Error.sendToCrashlytics(
                            "Config method not landed. CodError: ${responseData?.data?.error_value} ", null
                        )
                        // Set only after the last attempt fails here or in the non-4xx branch; the
                        // exception path in config does not set it.
                        SDKConfig.configErrorFlag = true
                    }
                }
                else -> {
                    // Any error value not listed above is reported once, with no retry.
                    Error.sendToCrashlytics("${responseData?.data?.code}: ${responseData?.data?.msg}", null)
                }
            }
        } else {
            // > retry
            if (attemptNumber < 3) {
                // Covers 5xx and any other code that is neither 2xx nor 4xx, and uses the same
                // wait and attempt limit as config.
                Log.logErrorNewAttemptWait(moduleName, attemptNumber)
                Thread.sleep(SDKConfig.attemptTime[attemptNumber] * 1000)
                Log.logErrorNewAttempt(moduleName, attemptNumber + 1)
                config(false, false, true, attemptNumber + 1)
            } else {
                Log.logErrorMsg("Config recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("Config method not landed - CodError: ${responseData?.data?.error_value} ", null)
                SDKConfig.configErrorFlag = true
            }
        }
    }

    /**
     * Returns true only when apiCall returns a non-null string, which becomes user_id. A null
     * result returns false without retrying; only exceptions retry. For example, an exception at
     * attempt 2 calls login(3), which waits attemptTime[2] seconds; an exception at attempt 3 is
     * reported, and the call returns false.
     */
    suspend fun login(attemptNumber: Int = 0, recoverError: Boolean = false): Boolean {
        val moduleName = "login"
        try {
            if (attemptNumber > 3) {
                //ERROR max retries
                val codError = SDKConfig.sharedPreferences.getString("codError", "")
                Log.logErrorMsg("${moduleName} recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("login calls max attempts with errors. CodError: $codError", null)
                return false
            } else if ((attemptNumber > 0) && !recoverError) {
                //ATTEMPT NUMBER > 0 NO AUTO RECOVERY
                Log.logErrorNewAttemptWait(moduleName, attemptNumber - 1)
                // Attempt n waits attemptTime[n - 1], so attempts 1 to 3 use indexes 0 to 2.
                Thread.sleep(SDKConfig.attemptTime[attemptNumber - 1] * 1000)
                Log.logErrorNewAttempt(moduleName, attemptNumber)
            } else if (recoverError) {
                //AUTO RECOVERY
                Log.logErrorRecovering(moduleName)
            }
            val responseString =
                QuimeraAPIService.apiCall(moduleName, "init/$moduleName", attemptNumber, recoverError)
            if (responseString != null) {
                // The id is stored in privateDict, in the saved privateDict JSON and under
                // "userId", so it is kept across restarts.
                SDKConfig.privateDict.put("user_id", responseString)
                SDKConfig.sharedPreferences.edit()
                    .putString("privateDict", Gson().toJson(SDKConfig.privateDict)).apply()
                SDKConfig.sharedPreferences.edit().putString("userId", responseString).apply()
                return true
            }
            return false
        } catch (exc: Exception) {
            if (attemptNumber >= 3) {
                Log.logErrorMsg("$moduleName: ${exc.javaClass.canonicalName}", exc)
                Error.sendToCrashlytics("", exc)
                return false
            }
            // Retries always pass recoverError false, so each retry takes the wait branch.
            return login(attemptNumber + 1, false)
        }
    }

    /**
     * Retries on exceptions up to attempt 3, waiting attemptTime[attemptNumber - 1] seconds before
     * each retry; the result of apiCall is not checked.
     */
    suspend fun first_open(attemptNumber: Int = 0) {
        val moduleName = "first_open"
        try {
            if (attemptNumber <= 3) {
                //RECOVER
                if (attemptNumber > 0) {
                    Log.logErrorNewAttemptWait(moduleName, attemptNumber - 1)
                    Thread.sleep(SDKConfig.attemptTime[attemptNumber - 1] * 1000)
                    Log.logErrorNewAttempt(moduleName, attemptNumber)
                }
                // The referrer is stored before the call, so the event sent by apiCall can carry
                // it.
                SDKConfig.privateDict.put("referrer", Tools.fetchReferrerUrl())
                QuimeraAPIService.apiCall(moduleName, "init/$moduleName", attemptNumber, false)
            } else {
                //ERROR max retries
                val codError = SDKConfig.sharedPreferences.getString("codError", "")
                Log.logErrorMsg("$moduleName recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("$moduleName calls max attempts with errors. CodError: $codError", null)
            }
        } catch (exc: Exception) {
            if (attemptNumber < 3) {
                first_open(attemptNumber + 1)
            } else {
                Log.logErrorMsg("$moduleName: ${exc.javaClass.canonicalName}", exc)
                Error.sendToCrashlytics("", exc)
            }
        }
    }

    /**
     * Follows the same retry pattern as first_open but sends no referrer; attempt 3 is the last
     * one before the exception is reported.
     */
    suspend fun open_app(attemptNumber: Int = 0) {
        val moduleName = "open_app"
        try {
            if (attemptNumber <= 3) {
                //RECOVER
                if (attemptNumber > 0) {
                    Log.logErrorNewAttemptWait(moduleName, attemptNumber - 1)
                    Thread.sleep(SDKConfig.attemptTime[attemptNumber - 1] * 1000)
                    Log.logErrorNewAttempt(moduleName, attemptNumber)
                }
                QuimeraAPIService.apiCall(moduleName, "init/$moduleName", attemptNumber, false)
            } else {
                //ERROR max retries
                val codError = SDKConfig.sharedPreferences.getString("codError", "")
                Log.logErrorMsg("$moduleName recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("$moduleName calls max attempts with errors. CodError: $codError", null)
            }
        } catch (exc: Exception) {
            if (attemptNumber < 3) {
                open_app(attemptNumber + 1)
            } else {
                Log.logErrorMsg("$moduleName: ${exc.javaClass.canonicalName}", exc)
                Error.sendToCrashlytics("", exc)
            }
        }
    }
}
