// Stand-in for Jewel's theme: the text style and content colour of the IDE's Swing look and feel.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

val LocalContentColor = staticCompositionLocalOf { Color.Black }
val LocalTextStyle = staticCompositionLocalOf { TextStyle(fontSize = 13.sp) }

interface JewelTheme {
  companion object {
    val textStyle: TextStyle
      @Composable get() = LocalTextStyle.current
  }
}

@Composable
fun ProvideJewelTheme(contentColor: Color, content: @Composable () -> Unit) {
  CompositionLocalProvider(LocalContentColor provides contentColor, content = content)
}
