/*
 * Runs the VPN interface as an Android VpnService controlled by two intent actions. onStartCommand
 * maps ACTION_CONNECT to establishVpn and ACTION_DISCONNECT to stopVpn. Within the shown code only
 * this class writes the companion StateFlow that MainScreen collects. stopVpn also serves as the
 * teardown path for onDestroy and onRevoke.
 */
package com.dalrevio.gatavasevpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VpnServiceImplementation : VpnService() {

    private var vpnInterface: ParcelFileDescriptor? = null

    companion object {
        const val ACTION_CONNECT = "com.dalrevio.gatavasevpn.CONNECT"
        const val ACTION_DISCONNECT = "com.dalrevio.gatavasevpn.DISCONNECT"
        private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
        val connectionState: StateFlow<ConnectionState> = _connectionState
    }

    /**
     * CONNECTING is replaced by establishVpn within this same call, so collectors may see only the
     * final value. A null intent or another action changes nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                _connectionState.value = ConnectionState.CONNECTING
                establishVpn()
            }
            ACTION_DISCONNECT -> {
                stopVpn()
            }
        }
        return START_STICKY
    }

    private fun establishVpn() {
        try {
            val builder = Builder()
                .setSession("DalrevioVPN")
                .addAddress("10.0.0.2", 24)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .addDnsServer("208.67.222.222")
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .setMtu(1280)
                .allowBypass()
                .setBlocking(false)

            // Closes any previous descriptor before replacing it.
            vpnInterface?.close()
            vpnInterface = builder.establish()

            if (vpnInterface != null) {
                _connectionState.value = ConnectionState.CONNECTED
            } else {
                _connectionState.value = ConnectionState.DISCONNECTED
            }
        } catch (e: Exception) {
            _connectionState.value = ConnectionState.DISCONNECTED
            e.printStackTrace()
        }
    }

    private fun stopVpn() {
        vpnInterface?.close()
        vpnInterface = null
        _connectionState.value = ConnectionState.DISCONNECTED
        stopSelf()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }
}
