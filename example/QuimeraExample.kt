// Runs Quimera as an app does, against the backend's replacement in stubs/: mvn -q -Pexample test
package com.milavia.quimera.example

import android.view.LayoutInflater
import com.android.installreferrer.api.InstallReferrerClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.milavia.quimera.Quimera
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.databinding.ComponentBtnBinding
import com.milavia.quimera.stubs.QuimeraBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QuimeraExample {
    @Test
    fun run() {
        // start() returns the backend after its loopback server has taken a free port, so its url
        // is known and can be set as SDKConfig.baseUrl before the Quimera below is built.
        val backend = QuimeraBackend().start()
        SDKConfig.baseUrl = backend.url
        // The store's referrer of this install
        System.setProperty(InstallReferrerClient.REFERRER_PROPERTY, "utm_source=example&utm_medium=readme")
        val context = RuntimeEnvironment.getApplication()
        val quimera = Quimera(context, FirebaseCrashlytics.getInstance())

        // getConfig is expected to be non-null here. Each key it returns is given a label before
        // setConfig; for example, player_id becomes "player_id of the app".
        val developerKeys = quimera.getConfig()!!.keys
        println("developer keys: $developerKeys")
        quimera.setConfig(developerKeys.associateWith { "$it of the app" })
        // setConfig finishes its requests on its own, so the run polls the backend until open_app
        // is recorded before it reads the saved userId.
        waitFor(backend, "open_app")
        println("saved userId: ${SDKConfig.sharedPreferences.getString("userId", "")}")

        // As QuimeraTest shows, a "-400" call sends nothing and keeps its JSON. The "0" call after
        // it, with an empty JSON, makes the backend record a purchase that carries the kept JSON.
        quimera.sendPurchaseInfo("-400", """{"orderId":"GPA.0001","productId":"coins_100"}""")
        quimera.sendPurchaseInfo("0", "")
        waitFor(backend, "purchase")

        println("button: ${ComponentBtnBinding.inflate(LayoutInflater.from(context)).btnQuimera.text}")
        backend.records.forEach { println("backend recorded: $it") }
        backend.stop()
    }

    /**
     * Waits, ten seconds at most, until the backend has recorded the event.
     */
    private fun waitFor(backend: QuimeraBackend, event: String) {
        val end = System.currentTimeMillis() + 10_000
        // The loop ends on the event or on the timeout, and waitFor does not say which, so a
        // missing event shows only in the printed records.
        while (backend.records.none { it.event == event } && System.currentTimeMillis() < end) Thread.sleep(50)
    }
}
