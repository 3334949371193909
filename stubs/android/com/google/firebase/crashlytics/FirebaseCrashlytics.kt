// Stand-in for the Firebase Crashlytics crash-reporting service, which no registry here serves:
// it writes what it is given to the Android log, while collection is enabled.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * Crash reporter with the members Quimera calls.
 */
class FirebaseCrashlytics private constructor() {
    private var collectionEnabled = false

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun log(msg: String) {
        if (collectionEnabled) Log.i(TAG, msg)
    }

    fun recordException(throwable: Throwable) {
        if (collectionEnabled) Log.e(TAG, "Non-fatal exception recorded", throwable)
    }

    companion object {
        const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
