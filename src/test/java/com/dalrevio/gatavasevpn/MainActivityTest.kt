/*
 * Drives MainActivity's Compose screen under Robolectric and checks both what it shows and how it
 * hands work to VpnServiceImplementation. The screen never runs the service itself: GO and STOP
 * only queue a started-service intent on the shadow application, and the test plays the phone by
 * taking that intent and feeding it to a Robolectric-built service. Consent is either granted up
 * front through ShadowVpnService.setPrepareResult(null), which makes VpnService.prepare return no
 * consent intent, or answered on the consent activity the screen starts for a result.
 */
package com.dalrevio.gatavasevpn

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // The service's state is process-wide and outlives a test: disconnect before the screen starts.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // RuleChain runs this outer rule before the compose rule launches the activity, so each
        // screen starts against a disconnected service even if an earlier test left it connected.
        override fun before() {
            run(Intent(VpnServiceImplementation.ACTION_DISCONNECT))
        }
    }).around(compose)

    /**
     * nextStartedService removes the intent it returns from the queue, so each intent can be read
     * once and a later null means nothing more was started.
     */
    private val application get() = shadowOf(RuntimeEnvironment.getApplication())

    // The phone's part: running the service with the intent that the screen started it with.
    private fun run(intent: Intent): ServiceController<VpnServiceImplementation> =
        Robolectric.buildService(VpnServiceImplementation::class.java, intent).create().startCommand(0, 1)

    /**
     * onNodeWithText matches the whole text, and the assertion fails when no node or more than one
     * node matches.
     */
    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertIsDisplayed() }

    private fun lacks(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertDoesNotExist() }

    /**
     * The prepare result is set before the tap so that the screen needs no consent and goes
     * straight to starting the service; the controller is returned so a test can stop or revoke
     * that same instance.
     */
    private fun connectWithConsent(): ServiceController<VpnServiceImplementation> {
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithText("GO").performClick()
        val intent = application.nextStartedService
        assertEquals(VpnServiceImplementation.ACTION_CONNECT, intent.action)
        return run(intent)
    }

    @Test
    fun launchShowsTheMainScreenWithTheFirstServer() {
        shows("DALREVIO VPN", "NOT PROTECTED", "Tap GO to start WhatsApp-optimized tunnel", "GO")
        shows("Switzerland", "Europe • 42ms", "Powered by Brightpath Labs")
    }

    @Test
    fun autoSelectPicksTheLowestLatency() {
        compose.onNodeWithText("Auto-select Best Server").performClick()
        // Of the latencies these tests see (35, 42, 48, 95, 110 ms), Netherlands at 35 ms is the
        // lowest.
        shows("Netherlands", "Europe • 35ms")
    }

    @Test
    fun serverSheetSplitsStreamingServersAndSelects() {
        compose.onNodeWithText("Switzerland").performClick()
        // The Locations tab lists the 35 and 95 ms servers and hides the 48 and 110 ms ones; the
        // streaming tab does the reverse.
        shows("Locations", "WIREGUARD • 35ms", "WIREGUARD • 95ms")
        lacks("WIREGUARD • 48ms", "WIREGUARD • 110ms")
        compose.onNodeWithText("Streaming 🍿").performClick()
        shows("WIREGUARD • 48ms", "WIREGUARD • 110ms")
        lacks("WIREGUARD • 35ms")
        compose.onNodeWithText("UK").performClick()
        // Picking a row closes the sheet, so "Locations" disappears and UK at 48 ms becomes the
        // selected server.
        lacks("Locations")
        shows("UK", "Europe • 48ms")
    }

    @Test
    fun settingsOpensTheSecuritySheet() {
        compose.onNodeWithContentDescription("Settings").performClick()
        shows("Security Settings", "Protocol: WireGuard", "DNS over HTTPS", "Kill Switch", "Version 1.2.0 (Qatar Optimized)")
    }

    @Test
    fun goWithConsentConnects() {
        connectWithConsent()
        // The status line repeats the selected server's 42 ms.
        shows("SECURELY CONNECTED", "STOP", "🇨🇭 WIREGUARD • 42ms • 0% Loss")
    }

    @Test
    fun goAsksForConsentAndOnlyAnOkStartsTheService() {
        val activity = shadowOf(compose.activity)
        compose.onNodeWithText("GO").performClick()
        // Without a prepare result, prepare returns a consent intent, so GO starts that activity
        // for a result and queues no service.
        val consent = activity.nextStartedActivityForResult.intent
        assertNull(application.nextStartedService)
        activity.receiveResult(consent, Activity.RESULT_CANCELED, null)
        shows("NOT PROTECTED")
        assertNull(application.nextStartedService)

        compose.onNodeWithText("GO").performClick()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Lets the screen finish handling the OK result before the service queue is read.
        compose.waitForIdle()
        assertEquals(VpnServiceImplementation.ACTION_CONNECT, application.nextStartedService.action)
    }

    @Test
    fun stopDisconnectsAndStopsTheService() {
        val service = connectWithConsent()
        compose.onNodeWithText("STOP").performClick()
        val intent = application.nextStartedService
        assertEquals(VpnServiceImplementation.ACTION_DISCONNECT, intent.action)
        // Called on the running instance rather than through run, which would build a second
        // service; startId 2 follows the first command's 1.
        service.get().onStartCommand(intent, 0, 2)
        shows("NOT PROTECTED", "GO")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun revokeDisconnectsAndStopsTheService() {
        val service = connectWithConsent()
        shows("SECURELY CONNECTED")
        // onRevoke is what Android calls when the user or another VPN withdraws this app's VPN
        // permission.
        service.get().onRevoke()
        shows("NOT PROTECTED", "GO")
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun connectWithoutConsentEndsDisconnected() {
        // Here prepare still returns a consent intent, so establish in the builder shadow gives
        // null, and the service must end DISCONNECTED.
        run(Intent(VpnServiceImplementation.ACTION_CONNECT))
        assertEquals(ConnectionState.DISCONNECTED, VpnServiceImplementation.connectionState.value)
    }
}
