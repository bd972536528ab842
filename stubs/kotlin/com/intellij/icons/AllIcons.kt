// Stand-in for the IntelliJ Platform's AllIcons: the icons the plug-in uses, as placeholder images.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object Actions {
    @JvmField val Pause: Icon = load("pause.png")
    @JvmField val Resume: Icon = load("resume.png")
  }

  private fun load(name: String): Icon = ImageIcon(AllIcons::class.java.getResource("/icons/$name"))
}
