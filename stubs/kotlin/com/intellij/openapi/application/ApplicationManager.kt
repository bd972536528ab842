// Stand-in for the IntelliJ Platform's application: its services and its product name.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager()

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication(): Application = application
}

class ApplicationNamesInfo {
  val fullProductName: String = "IntelliJ Platform stand-in"

  companion object {
    @JvmStatic
    fun getInstance(): ApplicationNamesInfo = ApplicationManager.getApplication().getService(ApplicationNamesInfo::class.java)
  }
}
