/*
 * Reads device facts the SDK reports: the active network's transport type, the first non-loopback
 * IP address, and the Play install referrer as a query string. Both referrer methods open an
 * InstallReferrerClient connection and let the listener callback write a result. They then spin on
 * the calling thread until that result is non-empty, so the callback has to arrive on a thread
 * other than the caller's for the loop to end. An empty string is reserved as the "no answer yet"
 * value.
 */
package com.milavia.quimera.tools

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.RemoteException

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.milavia.quimera.SDKConfig

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/**
 * Common tools needed by Quimera
 */
object Tools {
    @Volatile
    private var referrerUrl = ""

    /**
     * Cellular is tested before Wi-Fi and Ethernet, so a network reporting several transports is
     * named by the first match. No active network, or any other transport, gives an empty string.
     */
    fun getConnectionType(): String {
        var result = ""
        val cm = SDKConfig.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkCapabilities = cm.getNetworkCapabilities(cm.activeNetwork)

        if (networkCapabilities != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                result = "MOBILE DATA"
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                result = "WIFI"
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                result = "ETHERNET"
            }
        }
        return result
    }

    @Throws(SocketException::class)
    fun getCurrentIP(): String {
        // Interfaces and their addresses are walked in enumeration order, and the first
        // non-loopback address wins, whether IPv4 or IPv6. A SocketException from the enumeration
        // propagates to the caller.
        val interfaces: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (intf in interfaces) {
            val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
            for (addr in addrs) {
                if (!addr.isLoopbackAddress) {
                    return addr.hostAddress
                }
            }
        }
        return ""
    }

    /**
     * Returns the referrer query string, or an empty string when the service reports an error or
     * disconnects.
     */
    fun getGoogleAdsReferrer(): String {
        var result = ""
        Log.logGeneralMsg("Trying to retrieve GCLID")

        val context = SDKConfig.context

        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerResponse.OK -> {
                        // Connection established
                        val response: ReferrerDetails = referrerClient.installReferrer
                        // Unlike fetchReferrerUrl, this string keys the raw referrer as
                        // installReferrer=. It is always longer than one character, so it survives
                        // the error-code check below.
                        result =
                            "?installReferrer=${response.installReferrer}" +
                                    "&referrerClickTimestampSeconds=${response.referrerClickTimestampSeconds}" +
                                    "&referrerClickTimestampServerSeconds=${response.referrerClickTimestampServerSeconds}" +
                                    "&installBeginTimestampSeconds=${response.installBeginTimestampSeconds}" +
                                    "&installBeginTimestampServerSeconds=${response.installBeginTimestampServerSeconds}" +
                                    "&installVersion=${response.installVersion}"
                        Log.logGeneralMsg("GCLID OK -> $result")
                    }

                    // The codes 1 to 4 only make result non-empty so the wait ends. All of them
                    // are cleared to an empty string before returning.
                    InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        // Connection couldn't be established
                        Log.logGeneralMsg("GCLID SERVICE_UNAVAILABLE")
                        result = "2"
                    }

                    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        // API not available on the current Play Store app
                        Log.logGeneralMsg("GCLID FEATURE_NOT_SUPPORTED")
                        result = "1"
                    }

                    else -> {
                        // Another kind of error
                        Log.logGeneralMsg("GCLID -- SOMETHING WHEN WRONG")
                        result = "3"
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                // A disconnect also writes a one-character code, ending the wait with an empty
                // result.
                result = "4"
            }
        })

        // Wait until the listener has set a result
        do {

        } while (result.isEmpty())
        // The connection is ended only after the wait, once result has been set.
        referrerClient.endConnection()

        // Single-character results are error codes
        if (result.length == 1)
            result = ""

        return result
    }

    /**
     * Uses the same handshake as getGoogleAdsReferrer, but keeps the answer in the shared
     * referrerUrl and reports failure as "-" instead of an empty string.
     */
    fun fetchReferrerUrl(): String {

        // Resetting to empty first makes the loop below wait for this call's callback rather than
        // return a previous answer.
        referrerUrl = ""
        val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(SDKConfig.context).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerServiceDisconnected() {
                referrerUrl = "-"
            }

            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerResponse.OK -> try {
                        val response = referrerClient.installReferrer
                        var url = ""
                        try {
                            // The raw referrer follows "?" with no key of its own. The timestamps
                            // and version are then appended as named parameters.
                            url = "?${response.installReferrer}"
                            url += "&referrerClickTimestampSeconds=${response.referrerClickTimestampSeconds}"
                            url += "&referrerClickTimestampServerSeconds=${response.referrerClickTimestampServerSeconds}"
                            url += "&installBeginTimestampSeconds=${response.installBeginTimestampSeconds}"
                            url += "&installBeginTimestampServerSeconds=${response.installBeginTimestampServerSeconds}"
                            url += "&installVersion=${response.installVersion}"
                        } catch (ex: Exception) {
                            // If building fails partway, url keeps what was appended so far, and
                            // that value is still stored below.
                            Log.logErrorMsg("Exception recovering install referrer", ex)
                            Error.sendToCrashlytics("Exception recovering install referrer", ex)
                        }
                        referrerUrl = url
                        Log.logGeneralMsg("GCLID OK -> $referrerUrl")
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                        referrerUrl = "-"
                    } finally {
                        // On the OK path the connection is closed here, whether reading succeeded
                        // or threw RemoteException.
                        referrerClient.endConnection()
                    }
                    // Any other answer: "-" releases the wait loop, as a remote failure does.
                    else -> referrerUrl = "-"
                }
            }
        })

        // Wait until the listener has set the referrer url
        do {

        } while (referrerUrl.isEmpty())

        // Either the built query string or "-" when no referrer could be read.
        return referrerUrl
    }
}
