// Stand-in for the IDE's part of the start: reads the plug-in's META-INF/plugin.xml, creates the tool window
// factory it registers and shows that tool window in a window of its own.
package com.intellij.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

fun main() {
  val pluginXml = ToolWindow::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
    ?: error("META-INF/plugin.xml is not on the classpath")
  val toolWindowElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pluginXml)
    .getElementsByTagName("toolWindow").item(0) as Element
  val factory = Class.forName(toolWindowElement.getAttribute("factoryClass"))
    .getDeclaredConstructor().newInstance() as ToolWindowFactory

  SwingUtilities.invokeLater {
    val toolWindow = object : ToolWindow {
      override val component: JComponent = JPanel(BorderLayout())
    }
    factory.createToolWindowContent(Project(), toolWindow)
    JFrame(toolWindowElement.getAttribute("id")).apply {
      defaultCloseOperation = JFrame.EXIT_ON_CLOSE
      contentPane.add(toolWindow.component)
      setSize(520, 720)
      isVisible = true
    }
  }
}
