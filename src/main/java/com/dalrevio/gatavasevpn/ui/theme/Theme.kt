package com.dalrevio.gatavasevpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Accent: icons, the connecting glow and the selected server.
val primaryColor = Color(0xFF00B4FF)

// The "NOT PROTECTED" status.
val secondaryColor = Color(0xFFFF5A5F)

// Cards, buttons and sheets that carry white text.
val surfaceColor = Color(0xFF1B2233)

@Composable
fun DalrevioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = primaryColor,
            secondary = secondaryColor,
            surface = surfaceColor,
            background = Color(0xFF0B0F19)
        ),
        content = content
    )
}
