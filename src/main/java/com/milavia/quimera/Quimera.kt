/*
 * Quimera is a LinearLayout that links the app to the SDK. Construction stores the context,
 * default SharedPreferences and Crashlytics instance in the shared SDKConfig and Error objects.
 * getConfig runs Init.config and blocks until SDKConfig.configFlag turns true, then returns
 * developerDict. setConfig merges caller parameters into privateDict, then logs in and reports
 * opens in a coroutine. sendPurchaseInfo either stashes purchase JSON under "purchase_Json" or
 * forwards a purchase to Purchases.purchase, falling back to the stashed JSON.
 */
package com.milavia.quimera

import android.content.Context
import android.preference.PreferenceManager
import android.widget.LinearLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.milavia.quimera.modules.Init
import com.milavia.quimera.modules.Purchases
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *
 * Class responsible for connecting the Quimera Viewer, with the custom implemented operations
 * by the application developer.
 *
 * @linearlayout: Instance from LinearLayout android UI class (parent class).
 * @context: Instance from the developer app's context.
 *
 */

class Quimera(context: Context, crash: FirebaseCrashlytics): LinearLayout(context){

    /**
     * Every method reads SDKConfig.sharedPreferences, so the preferences must be set here before
     * any of them runs.
     */
    init {
        SDKConfig.context = context
        SDKConfig.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        Error.crashlytic = crash
        Error.crashlytic?.setCrashlyticsCollectionEnabled(true)
    }

    fun getConfig(): Map<String, String?>? {
        try {
            Log.logGeneralMsg("SDK GetConfig has been called from application")
            // Resetting the flag first stops a true value left by an earlier call from ending the
            // wait at once.
            SDKConfig.configFlag = false

            // Dispatchers.Unconfined runs the coroutine on the calling thread until its first
            // suspension, so Init.config starts before the wait loop below.
            CoroutineScope(Dispatchers.Unconfined).launch {
                Init.config(false, false, false, 0)
            }

            // Busy-wait until the config coroutine raises the flag
            while (!SDKConfig.configFlag) {
            }

            Log.logGeneralMsg(if (SDKConfig.configErrorFlag) "getConfig: Finished with error" else "getConfig: Finished")

            // developerDict is returned even when configErrorFlag is set; null is returned only
            // when an exception is thrown.
            return SDKConfig.developerDict
        } catch (e: Exception) {
            Log.logErrorMsg("getConfig: An error has occurred", e)
            Error.sendToCrashlytics("getConfig: An error has occurred", e)
        }
        return null
    }

    fun setConfig(params: Map<String, String?>?) {
        try {
            Log.logGeneralMsg("SDK SetConfig has been called from application -> PARAMETERS: " + Gson().toJson(params))
            SDKConfig.recoverState()

            // Null or empty params leave privateDict unchanged, and null values are stored as
            // empty strings, so {"a": null} becomes "a" = "".
            if (!params.isNullOrEmpty()) {
                SDKConfig.privateDict?.let {
                    params.forEach { (key, value) ->
                        if (value == null) it[key] = "" else it[key] = value
                    }
                }
            }

            CoroutineScope(Dispatchers.Unconfined).launch {
                val savedUserId = SDKConfig.sharedPreferences.getString("userId", "")
                SDKConfig.privateDict?.put("user_id", savedUserId)

                // This is computed before login, so a missing or empty saved userId means
                // first_open runs before open_app.
                val firstOpenFlag =  savedUserId.isNullOrEmpty()

                val loginSuccess = Init.login(0, false)
                if (!loginSuccess) {
                    Log.logErrorMsg("Login not success - setConfig can't be continued", null)
                    Error.sendToCrashlytics("Login not success - setConfig can not be continued", Exception())
                    // This ends only the coroutine; setConfig has already returned to its caller.
                    return@launch
                }

                if (firstOpenFlag) {
                    Init.first_open(0)
                }

                Init.open_app(0)

                Log.logGeneralMsg("setConfig: Finished")
            }
        } catch (e: Exception) {
            Log.logErrorMsg("setConfig: An error has occurred", e)
            Error.sendToCrashlytics("setConfig: An error has occurred", e)
        }
    }

    fun sendPurchaseInfo(purchaseCode: String, purchase_Json: String) {
        // Code "-400" only stashes the JSON for a later call, with no logging and no purchase
        // request.
        if (purchaseCode == "-400") {
            SDKConfig.sharedPreferences.edit().putString("purchase_Json", purchase_Json).apply()
        } else {
            Log.logGeneralMsg("SDK SendPurchaseInfo has been called from application -> PARAMETERS: purchaseCode: $purchaseCode - purchase_Json: $purchase_Json")

            if (SDKConfig.recoverState()) {
                var purchaseJsonSafe = purchase_Json

                // The stashed JSON replaces the argument unless the code is "0" with non-empty
                // JSON: ("1", "{..}") and ("0", "") use the stash, ("0", "{..}") keeps the
                // argument.
                if (purchaseCode != "0" || (purchaseCode == "0" && purchaseJsonSafe == "")) {
                    purchaseJsonSafe = SDKConfig.sharedPreferences.getString("purchase_Json", "").toString()
                }

                CoroutineScope(Dispatchers.Unconfined).launch {
                    // An empty user_id is refilled from the saved userId before the purchase is
                    // sent.
                    if (SDKConfig.privateDict?.get("user_id") == "") {
                        SDKConfig.privateDict?.put("user_id", SDKConfig.sharedPreferences.getString("userId", ""))
                    }
                    Purchases.purchase(purchaseCode, purchaseJsonSafe, 0)

                    // The stash is cleared after the purchase call, so a later purchase cannot
                    // reuse it.
                    SDKConfig.sharedPreferences.edit().let {
                        it.remove("purchase_Json")
                        it.apply()
                    }

                    Log.logGeneralMsg("sendPurchaseInfo: Finished")
                }
            } else {
                Log.logErrorMsg("Config and state recover not success - sendPurchaseInfo can't be continued", null)
            }
        }
    }
    
}
