// Stand-in for the store's install referrer service on the device, which no registry here serves.
// When the run gives a referrer in the system property "install.referrer", startConnection answers
// OK and ReferrerDetails carries it; with none given it answers SERVICE_UNAVAILABLE, as a device
// without the store does.
package com.android.installreferrer.api

import android.content.Context

/**
 * Client of the install referrer service, answering on the caller's thread.
 */
class InstallReferrerClient private constructor(private val context: Context) {
    private var details: ReferrerDetails? = null

    /**
     * The referrer of this install, read over the open connection.
     */
    val installReferrer: ReferrerDetails
        get() = details ?: throw IllegalStateException("Service not connected")

    fun startConnection(listener: InstallReferrerStateListener) {
        val referrer = System.getProperty(REFERRER_PROPERTY)
        if (referrer.isNullOrEmpty()) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)
            return
        }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val installSeconds = packageInfo.firstInstallTime / 1000
        details = ReferrerDetails(referrer, 0, 0, installSeconds, installSeconds, packageInfo.versionName)
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
    }

    fun endConnection() {
        details = null
    }

    /**
     * Builds a client for the app's context.
     */
    class Builder(private val context: Context) {
        fun build() = InstallReferrerClient(context)
    }

    /**
     * Answers of startConnection.
     */
    object InstallReferrerResponse {
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
    }

    companion object {
        const val REFERRER_PROPERTY = "install.referrer"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
