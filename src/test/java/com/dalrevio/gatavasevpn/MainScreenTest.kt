package com.dalrevio.gatavasevpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun shows(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertIsDisplayed() }

    private fun lacks(vararg texts: String) = texts.forEach { compose.onNodeWithText(it).assertDoesNotExist() }

    @Test
    fun launchShowsTheMainScreenWithTheFirstServer() {
        shows("DALREVIO VPN", "NOT PROTECTED", "Tap GO to start WhatsApp-optimized tunnel", "GO")
        shows("Switzerland", "Europe • 42ms", "Powered by Brightpath Labs")
    }

    @Test
    fun autoSelectPicksTheLowestLatency() {
        compose.onNodeWithText("Auto-select Best Server").performClick()
        shows("Netherlands", "Europe • 35ms")
    }

    @Test
    fun serverSheetSplitsStreamingServersAndSelects() {
        compose.onNodeWithText("Switzerland").performClick()
        shows("Locations", "WIREGUARD • 35ms", "WIREGUARD • 95ms")
        lacks("WIREGUARD • 48ms", "WIREGUARD • 110ms")
        compose.onNodeWithText("Streaming 🍿").performClick()
        shows("WIREGUARD • 48ms", "WIREGUARD • 110ms")
        lacks("WIREGUARD • 35ms")
        compose.onNodeWithText("UK").performClick()
        lacks("Locations")
        shows("UK", "Europe • 48ms")
    }

    @Test
    fun settingsOpensTheSecuritySheet() {
        compose.onNodeWithContentDescription("Settings").performClick()
        shows("Security Settings", "Protocol: WireGuard", "DNS over HTTPS", "Kill Switch", "Version 1.2.0 (Qatar Optimized)")
    }
}
