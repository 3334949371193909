/*
 * Sends a purchase result to the backend, retrying by recursion when the call throws. Attempt 0
 * calls at once. A failure below attempt 3 re-enters with attempt + 1, which sleeps before
 * calling, so at most four calls run before the exception goes to Crashlytics.
 */
package com.milavia.quimera.modules

import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.QuimeraAPIService
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log

object Purchases {
    private const val moduleName = "purchases"

    @Suppress("SameParameterValue")
    suspend fun purchase(purchaseCode: String?, purchaseData: String?, attemptNumber: Int) {
        val methodName = "purchase"
        try {
            // Reached only when a caller passes more than 3, because the catch below stops
            // recursing at 3. It reports the stored codError and makes no call.
            if (attemptNumber > 3) {
                val codError =
                    SDKConfig.sharedPreferences.getString("codError", "")
                Log.logErrorMsg("$methodName recover failed - error send to crashlytic", null)

                Error.sendToCrashlytics(
                    "$methodName calls max attempts with errors. CodError: $codError",
                    null
                )

                return
            }

            if (attemptNumber > 0) {
                val attemptNumberIdx = attemptNumber - 1

                Log.logErrorNewAttemptWait(methodName, attemptNumberIdx)
                // attemptTime holds seconds. Attempt 2 reads attemptTime[1] and sleeps that value
                // * 1000 ms.
                Thread.sleep(SDKConfig.attemptTime[attemptNumberIdx] * 1000)
                Log.logErrorNewAttempt(methodName, attemptNumber)
            }

            // A "-500" code leaves the response_code and purchase_json already stored in
            // privateDict as they were.
            if (purchaseCode != "-500") {
                SDKConfig.privateDict["response_code"] = purchaseCode
                SDKConfig.privateDict["purchase_json"] = purchaseData
            }

            val endpoint = "$moduleName/$methodName"

            QuimeraAPIService.apiCall(methodName, endpoint, attemptNumber, false)
        } catch (e: Exception) {
            if (attemptNumber < 3) {
                purchase(purchaseCode, purchaseData, attemptNumber + 1)
            } else {
                Log.logErrorMsg("$methodName: ${e.javaClass.canonicalName}", e)

                // With an empty message, Error skips the log line and only records the exception.
                Error.sendToCrashlytics("", e)
            }
        }
    }
}
