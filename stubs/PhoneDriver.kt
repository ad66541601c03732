// Stand-in for the phone's screen and system, not part of the app: starts MainActivity under
// Robolectric (the tests' sdk, resources and shadows), prints what the screen shows and takes
// commands from standard input, one a line: `tap <text or description>`, `allow`, `deny`.
// After each it does what the phone does: runs the services that the app started, then prints again.
package com.dalrevio.gatavasevpn.host

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dalrevio.gatavasevpn.MainActivity
import com.dalrevio.gatavasevpn.VpnServiceImplementation
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import kotlin.system.exitProcess

fun main() {
    val result = JUnitCore().run(PhoneDriver::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(AndroidJUnit4::class)
class PhoneDriver {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private var service: ServiceController<VpnServiceImplementation>? = null
    private var startId = 0

    @Test
    fun drive() {
        printScreen()
        generateSequence(::readLine).forEach { line ->
            println("> $line")
            val (command, argument) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (command) {
                "tap" -> tap(argument)
                "allow" -> answerConsent(Activity.RESULT_OK)
                "deny" -> answerConsent(Activity.RESULT_CANCELED)
                else -> println("unknown command '$line': use tap <text>, allow or deny")
            }
            runStartedServices()
            printScreen()
        }
    }

    private fun tap(text: String) {
        val matching = compose.onAllNodes(hasText(text) or hasContentDescription(text))
        // A real touch lands at a screen position; here nodes are found by exact text or
        // description and the last match is clicked, whatever lies above it.
        if (matching.fetchSemanticsNodes().isEmpty()) println("nothing on the screen shows '$text'")
        // The last match is the topmost: an open sheet's row before the screen beneath it.
        else matching.onLast().performClick()
    }

    private fun answerConsent(resultCode: Int) {
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        if (request == null) return println("no VPN consent screen is open")
        if (resultCode == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        activity.receiveResult(request.intent, resultCode, null)
    }

    private fun runStartedServices() {
        compose.waitForIdle()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val running = service ?: Robolectric.buildService(VpnServiceImplementation::class.java, intent)
                .create().also { service = it }
            // A real phone delivers start commands later on the main thread; here each one runs at
            // once, in queue order, on one reused instance.
            running.get().onStartCommand(intent, 0, ++startId)
            if (shadowOf(running.get()).isStoppedBySelf) {
                running.destroy()
                service = null
            }
        }
    }

    private fun printScreen() {
        compose.waitForIdle()
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { index, root ->
            println(if (index == 0) "== screen" else "== sheet")
            shown(root).sortedWith(compareBy({ it.boundsInRoot.center.y }, { it.boundsInRoot.left }))
                .forEach { node ->
                    val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
                    val descriptions = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                    println((texts + descriptions.map { "[$it]" }).joinToString("  "))
                }
        }
        if (shadowOf(compose.activity).peekNextStartedActivityForResult() != null) {
            println("== the system asks for VPN consent: allow or deny")
        }
    }

    private fun shown(node: SemanticsNode): List<SemanticsNode> {
        val own = SemanticsProperties.Text in node.config || SemanticsProperties.ContentDescription in node.config
        return (if (own) listOf(node) else emptyList()) + node.children.flatMap(::shown)
    }
}
