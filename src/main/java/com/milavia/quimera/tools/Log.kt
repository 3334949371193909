/*
 * Writes the SDK's diagnostic lines to Android logcat, each tagged with the SDK version from
 * SDKConfig. Error and retry helpers print at ERROR level, while request and response dumps print
 * at INFO. Maps and response objects are serialised with Gson.
 */
package com.milavia.quimera.tools

import com.google.gson.Gson
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse

/**
 * All tools related with logging
 */
object Log {
    fun logGeneralMsg(msg: String) {
        android.util.Log.println(
            android.util.Log.INFO,
            "Quimera ${SDKConfig.sdkVersion} - ",
            msg
        )
    }

    /**
     * With an exception, it appends the exception's message and the whole stack-trace array
     * through contentToString. Without one, it prints only msg.
     */
    fun logErrorMsg(msg: String, e: Exception?) {
        if (e != null) {
            android.util.Log.println(
                android.util.Log.ERROR, "Quimera ${SDKConfig.sdkVersion} - ",
                "An error has ocurred - msg: " +
                        msg + " - exception msg: " + e.message +
                        " - exception stack trace: " + e.stackTrace.contentToString()
            )
        } else {
            android.util.Log.println(
                android.util.Log.ERROR, "Quimera ${SDKConfig.sdkVersion} - ",
                "An error has ocurred - msg: " + msg
            )
        }
    }

    /**
     * attemptNumber is an index into SDKConfig.attemptTime, so callers pass the attempt minus one.
     * For example, Purchases passes 0 before its first retry.
     */
    fun logErrorNewAttemptWait(method: String, attemptNumber: Int) {
        android.util.Log.println(
            android.util.Log.ERROR,"Quimera ${SDKConfig.sdkVersion} - ",
            "Error detected on $method -  waiting for retry in  " +
                    SDKConfig.attemptTime[attemptNumber] + "  seconds"
        )
    }

    /**
     * Takes the 1-based attempt number, unlike logErrorNewAttemptWait.
     */
    fun logErrorNewAttempt(method: String, attemptNumber: Int) {
        android.util.Log.println(
            android.util.Log.ERROR, "Quimera ${SDKConfig.sdkVersion} - ",
            "ERROR RECOVER: Trying $method again, attempt number: $attemptNumber"
        )
    }

    fun logErrorRecovering(method: String) {
        android.util.Log.println(
            android.util.Log.ERROR, "Quimera ${SDKConfig.sdkVersion} - ",
            "ERROR RECOVER: Calling $method method again to recover"
        )
    }

    /**
     * The "{$url}" template prints the URL inside literal braces. Gson writes a null params map as
     * null.
     */
    fun logRequestMsg(url: String, headers: Map<String, String>, params: MutableMap<String, String>?) {
        android.util.Log.println(
            android.util.Log.INFO, "Quimera ${SDKConfig.sdkVersion} - ", "URL: {$url} " +
                    "-> HEADERS: " + Gson().toJson(headers) +
                    " -> PARAMETERS: " + Gson().toJson(params)
        )
    }

    /**
     * A null response prints a fixed notice instead of JSON.
     */
    fun logResponseMsg(url: String, response: MilaviaResponse?) {
        android.util.Log.println(
            android.util.Log.INFO, "Quimera ${SDKConfig.sdkVersion} - ", "URL: {$url} " +
                    "-> RESPONSE: " + (if (response == null) "There is no response from quimera backend" else Gson().toJson(response))
        )
    }
}
