// Stand-in for the install referrer service's listener, which no registry here serves.
package com.android.installreferrer.api

/**
 * Told how a connection to the install referrer service went.
 */
interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}
