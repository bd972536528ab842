// Stand-in for Jewel's IDE bridge: colours from Swing's UIManager, and a tool window tab holding Compose content in the theme.
package org.jetbrains.jewel.bridge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.graphics.Color
import com.intellij.openapi.wm.ToolWindow
import java.awt.BorderLayout
import javax.swing.JPanel
import javax.swing.UIManager
import org.jetbrains.jewel.foundation.theme.ProvideJewelTheme

fun retrieveColorOrNull(key: String): Color? = UIManager.getColor(key)?.let { Color(it.rgb) }

/** A tool window tab; its Compose panel is made once the tab is shown, so the content can also be rendered headless. */
class ComposeTab(content: @Composable () -> Unit) : JPanel(BorderLayout()) {
  /** Public so that a test renders the tab headless: it has no other way into the tool window's content. */
  val themedContent: @Composable () -> Unit = {
    Box(Modifier.fillMaxSize().background(retrieveColorOrNull("Panel.background") ?: Color.LightGray)) {
      ProvideJewelTheme(retrieveColorOrNull("Label.foreground") ?: Color.Black, content)
    }
  }

  override fun addNotify() {
    if (componentCount == 0) {
      add(ComposePanel().apply { setContent(themedContent) }, BorderLayout.CENTER)
    }
    super.addNotify()
  }
}

fun ToolWindow.addComposeTab(content: @Composable () -> Unit) {
  component.add(ComposeTab(content), BorderLayout.CENTER)
}
