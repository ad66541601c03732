/*
 * Defines the server record the UI displays and a fixed list of eight sample servers. VpnServer is
 * a data class, so equality compares every field. ServerList relies on that equality to mark the
 * selected row, and MainScreen picks by latency for auto-select.
 */
package com.dalrevio.gatavasevpn.model

data class VpnServer(
    val id: String,
    val country: String,
    val city: String,
    val region: String,
    val type: ServerType,
    val flag: String, // emoji flag (e.g., "🇸🇬")
    val protocol: Protocol = Protocol.WIREGUARD,
    val latency: Int = 0,
    val packetLoss: Float = 0f,
    val privacyScore: Int = 100,
    val isPremium: Boolean = false,
    val isStreamingOptimized: Boolean = false
)

/**
 * After flag the arguments are positional: protocol, latency, packetLoss, privacyScore, isPremium,
 * isStreamingOptimized. Reykjavik sets only isPremium; Los Angeles and London set both flags.
 */
val sampleServers = listOf(
    VpnServer("1", "Switzerland", "Zurich", "Europe", ServerType.PRIVACY, "🇨🇭", Protocol.WIREGUARD, 42, 0.1f, 100),
    VpnServer("2", "Netherlands", "Amsterdam", "Europe", ServerType.SPEED, "🇳🇱", Protocol.WIREGUARD, 35, 0.0f, 98),
    VpnServer("3", "USA", "New York", "Americas", ServerType.SPEED, "🇺🇸", Protocol.WIREGUARD, 95, 0.5f, 90),
    VpnServer("4", "Iceland", "Reykjavik", "Europe", ServerType.PRIVACY, "🇮🇸", Protocol.WIREGUARD, 58, 0.0f, 100, true),
    VpnServer("5", "Singapore", "Jurong", "Asia", ServerType.SPEED, "🇸🇬", Protocol.WIREGUARD, 165, 0.2f, 95, true, false),
    VpnServer("6", "Japan", "Tokyo", "Asia", ServerType.SPEED, "🇯🇵", Protocol.WIREGUARD, 210, 0.8f, 90, true, false),
    VpnServer("7", "USA", "Los Angeles", "Americas", ServerType.STREAMING, "🇺🇸", Protocol.WIREGUARD, 110, 0.1f, 85, true, true),
    VpnServer("8", "UK", "London", "Europe", ServerType.STREAMING, "🇬🇧", Protocol.WIREGUARD, 48, 0.1f, 92, true, true)
)
