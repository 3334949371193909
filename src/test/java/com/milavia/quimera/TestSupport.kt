package com.milavia.quimera

import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import kotlin.concurrent.thread

/**
 * A Quimera as the app creates it, on a fresh SDK state whose retries wait no time.
 */
fun newQuimera(baseUrl: String): Quimera {
    SDKConfig.baseUrl = baseUrl
    SDKConfig.attemptTime = longArrayOf(0, 0, 0)
    SDKConfig.configWW = null
    SDKConfig.privateDict.clear()
    SDKConfig.developerDict.clear()
    SDKConfig.tokens.clear()
    return Quimera(RuntimeEnvironment.getApplication(), FirebaseCrashlytics.getInstance())
}

/**
 * Waits, ten seconds at most, until condition holds; false when it never did.
 */
fun waitUntil(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) return false
        Thread.sleep(20)
    }
    return true
}

/**
 * Runs block on a thread of its own; false when it has not ended within ten seconds.
 */
fun endsWithin(block: () -> Unit): Boolean {
    val worker = thread(isDaemon = true) { block() }
    worker.join(10_000)
    return !worker.isAlive
}

/**
 * What Crashlytics was given.
 */
fun reports(): List<String> = ShadowLog.getLogsForTag(FirebaseCrashlytics.TAG).map { it.msg }

/**
 * How many times the SDK has logged a message containing text.
 */
fun logged(text: String) = ShadowLog.getLogs().count { it.msg.contains(text) }
