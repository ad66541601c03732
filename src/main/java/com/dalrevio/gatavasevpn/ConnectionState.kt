/*
 * Three connection phases the VPN service publishes and the UI renders.
 */
package com.dalrevio.gatavasevpn

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
