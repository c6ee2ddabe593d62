package club.valtavia.app.ui

import androidx.compose.ui.graphics.Color

/** The app's light and dark moss greens. */
val moss100 = Color(0xFFE4EBD8)
val moss700 = Color(0xFF374826)
