/*
 * Checks the referrer strings Tools builds, the reports Error sends to Crashlytics and the tagged
 * messages Log writes. The install referrer client reads its answer from the install.referrer
 * system property, so each test sets it or leaves it unset. tearDown clears it so it does not
 * carry into later tests in the same JVM. newQuimera in setUp gives the SDK its context.
 */
package com.milavia.quimera.tools

import com.android.installreferrer.api.InstallReferrerClient
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.endsWithin
import com.milavia.quimera.newQuimera
import com.milavia.quimera.reports
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    @Before
    fun setUp() {
        newQuimera("http://localhost/")
    }

    @After
    fun tearDown() {
        System.clearProperty(InstallReferrerClient.REFERRER_PROPERTY)
    }

    @Test
    fun referrersAreBuiltFromTheStoresAnswer() {
        System.setProperty(InstallReferrerClient.REFERRER_PROPERTY, "utm_source=ads")

        val url = Tools.fetchReferrerUrl()
        val ads = Tools.getGoogleAdsReferrer()

        // With the property set, the click timestamps are 0, so the url starts with the referrer
        // followed by referrerClickTimestampSeconds=0.
        assertTrue(url, url.startsWith("?utm_source=ads&referrerClickTimestampSeconds=0&"))
        assertTrue(ads, ads.startsWith("?installReferrer=utm_source=ads&"))
        // Each key is cut at its first "=", so installReferrer's own value, utm_source=ads, does
        // not split it.
        val keys = ads.removePrefix("?").split("&").map { it.substringBefore("=") }
        assertEquals(listOf("installReferrer", "referrerClickTimestampSeconds", "referrerClickTimestampServerSeconds",
            "installBeginTimestampSeconds", "installBeginTimestampServerSeconds", "installVersion"), keys)
    }

    @Test
    fun referrersEndWithoutTheStoresService() {
        var url: String? = null
        var ads: String? = null

        assertTrue(endsWithin { url = Tools.fetchReferrerUrl() })
        assertTrue(endsWithin { ads = Tools.getGoogleAdsReferrer() })
        // Without the property the service is unavailable, and fetchReferrerUrl gives "-" while
        // getGoogleAdsReferrer gives an empty string.
        assertEquals("-" to "", url to ads)
    }

    @Test
    fun reportsGoToCrashlyticsAndLogsToTheAndroidLog() {
        Error.sendToCrashlytics("purchase failed", null)
        Log.logGeneralMsg("started")

        // With a null throwable, sendToCrashlytics still logs the message and records one
        // exception.
        assertEquals(listOf("purchase failed", "Non-fatal exception recorded"), reports())
        // Log writes under a tag built from the SDK version, with a trailing " - ".
        assertEquals(listOf("started"), ShadowLog.getLogsForTag("Quimera ${SDKConfig.sdkVersion} - ").map { it.msg })
    }
}
