// Stand-in for Jewel's typography and orientation.
package org.jetbrains.jewel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Only Horizontal here, while Jewel's Orientation also has Vertical.
 */
enum class Orientation { Horizontal }

class Typography(val text: TextStyle) {
  val h1TextStyle: TextStyle get() = text.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold)
  val h2TextStyle: TextStyle get() = text.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

val JewelTheme.Companion.typography: Typography
  @Composable get() = Typography(textStyle)
