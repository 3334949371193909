package com.milavia.quimera.tools

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * All tools related with errors and exceptions
 */
object Error {
    /**
     * Firebase crashlytic instance
     */
    var crashlytic: FirebaseCrashlytics? = null

    /**
     * Send the error to Firebase Crashlytics
     *
     * @param msg error message
     * @param exp exception for the error
     */
    fun sendToCrashlytics(msg: String?, exp: Exception?) {
        // An empty or null message is not logged as a breadcrumb.
        if (!msg.isNullOrEmpty())
            crashlytic?.log(msg)

        // Without an exception a new one is built from msg, so every call records an entry;
        // nothing happens while crashlytic is null.
        crashlytic?.recordException(exp ?: Exception(msg))
    }
}
