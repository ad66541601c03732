/*
 * Builds the single Compose screen that drives the VPN service and lets the user pick a server.
 * MainScreen collects the connection state that VpnServiceImplementation publishes through its
 * companion StateFlow. It sends ACTION_CONNECT or ACTION_DISCONNECT intents back to that service,
 * asking for VPN consent through VpnService.prepare first when the system requires it. The
 * selected server and the two sheet flags live in MainScreen and flow down as plain parameters to
 * StatusSection, ServerSelector and ServerList, which report choices back through callbacks. The
 * chosen server only changes what is displayed, because the connect intents carry nothing but an
 * action.
 */
package com.dalrevio.gatavasevpn

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalrevio.gatavasevpn.model.VpnServer
import com.dalrevio.gatavasevpn.model.sampleServers
import com.dalrevio.gatavasevpn.ui.theme.DalrevioTheme
import com.dalrevio.gatavasevpn.ui.theme.primaryColor
import com.dalrevio.gatavasevpn.ui.theme.secondaryColor
import com.dalrevio.gatavasevpn.ui.theme.surfaceColor

/**
 * Entry activity: enables edge-to-edge drawing before setting content, then renders MainScreen
 * inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { DalrevioTheme { MainScreen() } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen() {
    // The service writes this flow from its own methods. Collecting it here recomposes the status
    // text, button and halo on every change, including when the system revokes the VPN.
    val connectionState by VpnServiceImplementation.connectionState
        .collectAsState()
    // Starts on the first sample entry (Zurich). Auto-select or a pick from the server sheet
    // replaces it.
    var selectedServer by remember { mutableStateOf(sampleServers[0]) }
    var showServerSheet by remember { mutableStateOf(false) }
    var showSettingsSheet by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // VPN permission launcher
    val vpnPrepareLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Reached only when the system consent dialog returns RESULT_OK. A cancelled dialog
            // starts nothing and leaves the state DISCONNECTED.
            val serviceIntent = Intent(context, VpnServiceImplementation::class.java).apply {
                action = VpnServiceImplementation.ACTION_CONNECT
            }
            // startService delivers the intent to onStartCommand, which performs the whole connect
            // there.
            context.startService(serviceIntent)
        }
    }

    // Hoisted so the server sheet reuses one state object across openings. The settings sheet
    // creates its own inside its branch instead.
    val sheetState = rememberModalBottomSheetState()

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        "DALREVIO VPN",
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 2.sp
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {}) {
                        Icon(Icons.Default.Shield, "Security", tint = primaryColor)
                    }
                },
                actions = {
                    IconButton(onClick = { showSettingsSheet = true }) {
                        Icon(Icons.Default.Settings, "Settings")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = Color.Transparent
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            // Status Section
            StatusSection(connectionState, selectedServer)

            // Big Connect Button
            ConnectButton(
                connectionState = connectionState,
                onClick = {
                    if (connectionState == ConnectionState.DISCONNECTED) {
                        // prepare returns an Intent when this app does not yet hold VPN consent
                        // and null when it does. So the null branch can start the service
                        // directly, without the dialog.
                        val intent = VpnService.prepare(context)
                        if (intent != null) {
                            // The dialog's result arrives in vpnPrepareLauncher's callback above,
                            // which repeats the connect intent on success.
                            vpnPrepareLauncher.launch(intent)
                        } else {
                            // Already has permission
                            val serviceIntent = Intent(
                                context,
                                VpnServiceImplementation::class.java
                            ).apply {
                                // Same intent as the launcher callback, so both paths reach
                                // establishVpn the same way.
                                action = VpnServiceImplementation.ACTION_CONNECT
                            }
                            context.startService(serviceIntent)
                        }
                    } else {
                        // Disconnect
                        val serviceIntent = Intent(
                            context,
                            VpnServiceImplementation::class.java
                        ).apply {
                            // The else covers both CONNECTING and CONNECTED, so a tap during
                            // CONNECTING also sends a disconnect.
                            action = VpnServiceImplementation.ACTION_DISCONNECT
                        }
                        context.startService(serviceIntent)
                    }
                }
            )

            // Server Selection
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Scans every sample server, streaming ones included, and minBy keeps the first
                // entry with the smallest latency. With the sample list that is Amsterdam at 35
                // ms, ahead of Zurich at 42 ms. minBy needs a non-empty list, which sampleServers
                // is.
                Button(
                    onClick = {
                        // Auto-select: lowest latency server
                        selectedServer = sampleServers.minBy { it.latency }
                    },
                    modifier = Modifier.padding(bottom = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = surfaceColor
                    )
                ) {
                    Text(
                        "Auto-select Best Server",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
                // Tapping the summary row only raises showServerSheet; the choice itself happens
                // in ServerList.
                ServerSelector(
                    server = selectedServer,
                    onClick = { showServerSheet = true }
                )
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = "Powered by Brightpath Labs",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // Server Sheet
        if (showServerSheet) {
            // Composed after the Column inside the Scaffold content, the sheet shows over the main
            // layout while showServerSheet is true. Either dismissal or a selection clears the
            // flag.
            ModalBottomSheet(
                onDismissRequest = { showServerSheet = false },
                sheetState = sheetState,
                containerColor = surfaceColor
            ) {
                // One callback both stores the choice and closes the sheet, so StatusSection and
                // ServerSelector show the new server as soon as the sheet goes.
                ServerList(
                    servers = sampleServers,
                    selectedServer = selectedServer,
                    onServerSelected = {
                        selectedServer = it
                        showServerSheet = false
                    }
                )
            }
        }

        // Settings Sheet
        if (showSettingsSheet) {
            // This sheet state is remembered inside the if, so it leaves the composition with the
            // sheet and starts fresh on each opening.
            ModalBottomSheet(
                onDismissRequest = { showSettingsSheet = false },
                sheetState = rememberModalBottomSheetState(),
                containerColor = surfaceColor
            ) {
                SettingsSheet()
            }
        }
    }
}

/**
 * Fixed list of four informational rows built from string literals. None of them reads or writes
 * any screen or service state.
 */
@Composable
fun SettingsSheet() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .padding(bottom = 32.dp)
    ) {
        Text(
            "Security Settings",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 24.dp)
        )

        SettingItem(
            icon = Icons.Default.Bolt,
            title = "Protocol: WireGuard",
            subtitle = "Fastest for WhatsApp calls"
        )
        SettingItem(
            icon = Icons.Default.Shield,
            title = "DNS over HTTPS",
            subtitle = "Prevent ISP tracking"
        )
        SettingItem(
            icon = Icons.Default.Lock,
            title = "Kill Switch",
            subtitle = "Block traffic on disconnect"
        )
        SettingItem(
            icon = Icons.Default.Info,
            title = "Version 1.2.0 (Qatar Optimized)",
            subtitle = "Optimized for regional bypass"
        )
    }
}

/**
 * Icon-and-two-lines row. The subtitle uses onBackground at 60% alpha, the same secondary-text
 * treatment used in ServerSelector and ServerList.
 */
@Composable
fun SettingItem(icon: ImageVector, title: String, subtitle: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(24.dp), tint = primaryColor)
        Spacer(modifier = Modifier.width(16.dp))
        Column {
            Text(title, color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Maps the state to a headline and a colour through two exhaustive when expressions, so adding a
 * ConnectionState value will not compile until both handle it.
 */
@Composable
fun StatusSection(state: ConnectionState, server: VpnServer) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        val statusText = when (state) {
            ConnectionState.DISCONNECTED -> "NOT PROTECTED"
            ConnectionState.CONNECTING -> "BYPASSING RESTRICTIONS..."
            ConnectionState.CONNECTED -> "SECURELY CONNECTED"
        }
        val statusColor = when (state) {
            ConnectionState.DISCONNECTED -> secondaryColor
            ConnectionState.CONNECTING -> primaryColor
            // The same green also colours the halo, the button gradient and the detail line when
            // connected.
            ConnectionState.CONNECTED -> Color(0xFF4CAF50)
        }

        Text(
            text = statusText,
            color = statusColor,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )

        // Server details appear only when CONNECTED; the other two states show the hint text
        // instead.
        if (state == ConnectionState.CONNECTED) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Icon(
                    Icons.Default.Bolt, null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF4CAF50)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // For Amsterdam this reads "🇳🇱 WIREGUARD • 35ms • 0% Loss". Protocol prints its
                // enum name, and the loss part is literal text, not packetLoss.
                Text(
                    "${server.flag} ${server.protocol} • ${server.latency}ms • 0% Loss",
                    color = Color(0xFF4CAF50),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Tap GO to start WhatsApp-optimized tunnel",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Two animations drive the button: glowAlpha fades the halo, and scale pulses the whole 240 dp box
 * while connecting. Only the 180 dp inner circle is clickable, and it forwards taps to the onClick
 * that MainScreen supplies.
 */
@Composable
fun ConnectButton(connectionState: ConnectionState, onClick: () -> Unit) {
    val infiniteTransition = rememberInfiniteTransition(label = "glow")

    // Cycles from 0.3 to 0.7 and back, 1.5 s each way, in every state. Only the halo reads it, and
    // the halo exists only while CONNECTING or CONNECTED.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.3f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glowAlpha"
    )

    // While CONNECTING the spec repeats in reverse, so scale swings between 1.0 and 1.15 each
    // second. Any other state switches to a 500 ms tween back to 1.
    val scale by animateFloatAsState(
        targetValue = if (connectionState == ConnectionState.CONNECTING) 1.15f else 1f,
        animationSpec = if (connectionState == ConnectionState.CONNECTING) {
            infiniteRepeatable(tween(1000, easing = FastOutSlowInEasing), RepeatMode.Reverse)
        } else {
            tween(500)
        },
        label = "buttonScale"
    )

    // scale applies to the halo and the inner circle together, so both pulse as one.
    Box(modifier = Modifier.size(240.dp).scale(scale), contentAlignment = Alignment.Center) {
        if (connectionState == ConnectionState.CONNECTED ||
            connectionState == ConnectionState.CONNECTING
        ) {
            // Radial halo is green when CONNECTED and primaryColor when CONNECTING, fading to
            // transparent at the edge; its alpha follows glowAlpha.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(
                                if (connectionState == ConnectionState.CONNECTED)
                                    Color(0xFF4CAF50).copy(alpha = glowAlpha)
                                else primaryColor.copy(alpha = glowAlpha),
                                Color.Transparent
                            )
                        )
                    )
            )
        }

        // Exhaustive when gives each state its own vertical gradient for the inner circle.
        val gradient = when (connectionState) {
            ConnectionState.DISCONNECTED -> listOf(surfaceColor, Color.Black)
            ConnectionState.CONNECTING -> listOf(primaryColor.copy(alpha = 0.5f), surfaceColor)
            ConnectionState.CONNECTED -> listOf(Color(0xFF4CAF50), Color(0xFF2E7D32))
        }

        Box(
            modifier = Modifier
                .size(180.dp)
                .clip(CircleShape)
                .background(Brush.verticalGradient(gradient))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    painter = painterResource(id = R.drawable.dalrevio_vpn_logo),
                    contentDescription = null,
                    modifier = Modifier.size(75.dp),
                    tint = Color.Unspecified // Unspecified keeps the logo's original colors
                )
                Spacer(modifier = Modifier.height(12.dp))
                // STOP appears only for CONNECTED; DISCONNECTED and CONNECTING both read GO.
                Text(
                    text = if (connectionState == ConnectionState.CONNECTED) "STOP" else "GO",
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp
                )

            }
        }
    }
}

/**
 * Tappable summary of the current server: the flag in a 40 dp dark circle, the country, and the
 * region with latency, such as "Europe • 35ms". The whole padded row calls onClick.
 */
@Composable
fun ServerSelector(server: VpnServer, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceColor)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.DarkGray),
                contentAlignment = Alignment.Center
            ) {
                Text(text = server.flag, color = Color.Unspecified, fontSize = 20.sp)
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(server.country, color = Color.White, fontWeight = FontWeight.Bold)
                Text(
                    "${server.region} • ${server.latency}ms",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                    fontSize = 12.sp
                )
            }
        }
        Icon(
            Icons.AutoMirrored.Filled.ArrowForward, null,
            modifier = Modifier.size(16.dp),
            tint = primaryColor
        )
    }
}

/**
 * Tab 0 lists servers whose isStreamingOptimized is false and tab 1 those where it is true. Within
 * a tab, servers are grouped by region in first-seen order, and each group becomes one lazy item.
 */
@Composable
fun ServerList(
    servers: List<VpnServer>,
    selectedServer: VpnServer,
    onServerSelected: (VpnServer) -> Unit
) {
    // Remembered inside ServerList, which leaves the composition when the sheet closes, so each
    // opening starts on tab 0.
    var selectedTab by remember { mutableStateOf(0) }
    // Index order must match the filter below: 0 is non-streaming, 1 is streaming.
    val tabs = listOf("Locations", "Streaming 🍿")

    Column(modifier = Modifier.padding(16.dp)) {
        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = Color.Transparent,
            contentColor = primaryColor,
            divider = {}
        ) {
            tabs.forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(title) }
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // With the sample list, tab 0 gets entries 1 to 6 and tab 1 gets entries 7 and 8, Los
        // Angeles and London.
        val filteredServers = if (selectedTab == 0) {
            servers.filter { !it.isStreamingOptimized }
        } else {
            servers.filter { it.isStreamingOptimized }
        }

        // groupBy keeps the order in which regions first appear. So tab 0 shows Europe (Zurich,
        // Amsterdam, Reykjavik), then Americas, then Asia. The region key is discarded and no
        // header is drawn.
        LazyColumn {
            // One lazy item per region group
            items(filteredServers.groupBy { it.region }.toList()) { (_, regionServers) ->
                regionServers.forEach { regionServer ->
                    val isSelected = selectedServer == regionServer
                    // isSelected uses data class equality, so a row is marked only when every
                    // field matches. If the selected server sits in the other tab, no row here is
                    // marked.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onServerSelected(regionServer) }
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(regionServer.flag, fontSize = 24.sp)
                        Spacer(modifier = Modifier.width(16.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    regionServer.country,
                                    color = if (isSelected) primaryColor else Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                                // Only tab 1 rows can show this bolt, since the filter sends every
                                // streaming-optimized server there.
                                if (regionServer.isStreamingOptimized) {
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Icon(
                                        Icons.Default.Bolt, null,
                                        modifier = Modifier.size(14.dp),
                                        tint = Color.Yellow
                                    )
                                }
                            }
                            // Reads like "WIREGUARD • 110ms" for Los Angeles.
                            Text(
                                "${regionServer.protocol} • ${regionServer.latency}ms",
                                color = MaterialTheme.colorScheme.onBackground.copy(
                                    alpha = 0.6f
                                ),
                                fontSize = 12.sp
                            )
                        }
                        // The trailing check mirrors the primaryColor on the country name.
                        if (isSelected) {
                            Icon(Icons.Default.Check, null, tint = primaryColor)
                        }
                    }
                }
            }
        }
    }
}
