// Stand-in for the phone's VPN system, not part of the app: a Robolectric shadow of
// VpnService.Builder, registered for every Robolectric run in robolectric.properties.
package com.dalrevio.gatavasevpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    // The real String overloads parse with Android-only InetAddress methods; plain Java parses
    // numeric addresses the same way, and the InetAddress overloads keep the builder's checks.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    /** As the system does: no tunnel without the user's VPN consent, else an open descriptor. */
    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val (tunnel, otherEnd) = ParcelFileDescriptor.createPipe()
        otherEnd.close()
        return tunnel
    }
}
