// Stand-in for Jewel's UI components, built on Compose foundation with only the members the plug-in calls.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import java.awt.image.BufferedImage
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Every component in this stub uses these fixed colours, while Jewel takes component colours from
 * its theme's styles, which the bridge reads from the IDE look and feel.
 */
private val Accent = Color(0xFF3574F0)
private val Outline = Color(0xFF8C8C8C)

@Composable
fun Text(text: String, modifier: Modifier = Modifier, maxLines: Int = Int.MAX_VALUE, style: TextStyle = JewelTheme.textStyle) {
  BasicText(text, modifier, style.copy(color = style.color.takeOrElse { LocalContentColor.current }), maxLines = maxLines)
}

/** Shows the icon's placeholder image followed by its content description, so an icon-only button has a word. */
@Composable
fun Icon(key: IntelliJIconKey, contentDescription: String?) {
  val bitmap = remember(key) {
    val icon = key.icon
    BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB).also {
      val graphics = it.createGraphics()
      icon.paintIcon(null, graphics, 0, 0)
      graphics.dispose()
    }.toComposeImageBitmap()
  }
  IconWithWord(bitmap, contentDescription)
}

/** Shows an SVG image of the classpath followed by its content description. */
@Composable
fun Icon(resource: String, contentDescription: String?) {
  val density = LocalDensity.current
  val painter = remember(resource) { IntelliJIconKey::class.java.classLoader.getResourceAsStream(resource)!!.use { loadSvgPainter(it, density) } }
  IconWithWord(painter, contentDescription)
}

@Composable
private fun IconWithWord(bitmap: androidx.compose.ui.graphics.ImageBitmap, contentDescription: String?) =
  IconWithWord(remember(bitmap) { BitmapPainter(bitmap) }, contentDescription)

@Composable
private fun IconWithWord(painter: Painter, contentDescription: String?) {
  Row( verticalAlignment = Alignment.CenterVertically) {
    Image(painter, contentDescription, Modifier.size(16.dp))
    // The content description appears as visible text beside the image in this stub, while Jewel's
    // Icon draws only the image and uses the description for accessibility.
    if (contentDescription != null) {
      Spacer(Modifier.width(4.dp))
      Text(contentDescription, maxLines = 1)
    }
  }
}

@Composable
fun ActionButton(onClick: () -> Unit, enabled: Boolean = true, content: @Composable () -> Unit) {
  val interactions = remember { MutableInteractionSource() }
  val hovered by interactions.collectIsHoveredAsState()
  Box(
    Modifier
      .alpha(if (enabled) 1f else 0.4f)
      .background(if (hovered && enabled) Outline.copy(alpha = 0.3f) else Color.Transparent, RoundedCornerShape(4.dp))
      .hoverable(interactions)
      .clickable(interactions, null, enabled = enabled, role = Role.Button, onClick = onClick)
      .padding(horizontal = 6.dp, vertical = 4.dp),
    contentAlignment = Alignment.Center,
  ) { content() }
}

@Composable
fun Checkbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, enabled: Boolean = true) {
  Box(
    Modifier
      .padding(4.dp)
      .size(16.dp)
      .alpha(if (enabled) 1f else 0.4f)
      .background(if (checked) Accent else Color.White, RoundedCornerShape(3.dp))
      .border(1.dp, if (checked) Accent else Outline, RoundedCornerShape(3.dp))
      .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
    contentAlignment = Alignment.Center,
  ) {
    if (checked) BasicText("\u2713", style = TextStyle(color = Color.White))
  }
}

@Composable
fun DefaultButton(onClick: () -> Unit, content: @Composable () -> Unit) {
  Box(
    Modifier
      .background(Accent, RoundedCornerShape(4.dp))
      .clickable(role = Role.Button, onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 4.dp),
    contentAlignment = Alignment.Center,
  ) { CompositionLocalProvider(LocalContentColor provides Color.White, content = content) }
}

@Composable
fun OutlinedButton(onClick: () -> Unit, content: @Composable () -> Unit) {
  Box(
    Modifier
      .border(1.dp, Outline, RoundedCornerShape(4.dp))
      .clickable(role = Role.Button, onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 4.dp),
    contentAlignment = Alignment.Center,
  ) { content() }
}

@Composable
fun Link(text: String, onClick: () -> Unit) {
  BasicText(
    text,
    Modifier.clickable(role = Role.Button, onClick = onClick),
    JewelTheme.textStyle.merge(TextStyle(color = Accent, textDecoration = TextDecoration.Underline)),
  )
}

@Composable
fun Divider(orientation: Orientation) {
  // The orientation argument is ignored, so this always draws a full-width 1 dp horizontal line,
  // while Jewel's Divider draws a vertical line for Orientation.Vertical.
  Box(Modifier.fillMaxWidth().height(1.dp).background(Outline.copy(alpha = 0.5f)))
}
