// Stand-in for the IntelliJ Platform's application-level PropertiesComponent, kept in memory for the run.
package com.intellij.ide.util

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]

  fun getBoolean(name: String, defaultValue: Boolean): Boolean = values[name]?.toBoolean() ?: defaultValue

  fun setValue(name: String, value: String?) {
    if (value == null) values.remove(name) else values[name] = value
  }

  /** As the platform documents: the key is removed when the value equals the default. */
  fun setValue(name: String, value: Boolean, defaultValue: Boolean) {
    if (value == defaultValue) values.remove(name) else values[name] = value.toString()
  }

  fun setValue(name: String, value: Boolean) = setValue(name, value, false)

  companion object {
    @JvmStatic
    fun getInstance(): PropertiesComponent = ApplicationManager.getApplication().getService(PropertiesComponent::class.java)
  }
}
