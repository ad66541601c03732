/*
 * Tunnel protocol a server lists; the UI prints its enum name.
 */
package com.dalrevio.gatavasevpn.model

enum class Protocol {
    WIREGUARD,
    OPENVPN,
    UDP_FALLBACK
}
