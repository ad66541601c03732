/*
 * Category stored on each VpnServer as one value per entry.
 */
package com.dalrevio.gatavasevpn.model

enum class ServerType {
    PRIVACY,
    SPEED,
    RECOMMENDED,
    STREAMING
}
