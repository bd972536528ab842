// Stand-in for the IntelliJ Platform's tool window and its factory: the tool window is a Swing panel the host shows.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface ToolWindow {
  val component: JComponent
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
