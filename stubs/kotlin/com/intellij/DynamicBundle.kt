// Stand-in for the IntelliJ Platform's DynamicBundle: reads the plug-in's properties bundle and formats its messages.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle

open class DynamicBundle(bundleClass: Class<*>, pathToBundle: String) {
  private val bundle: ResourceBundle = ResourceBundle.getBundle(pathToBundle, java.util.Locale.getDefault(), bundleClass.classLoader)

  fun getMessage(key: String, vararg params: Any): String {
    val pattern = bundle.getString(key)
    return if (params.isEmpty()) pattern else MessageFormat.format(pattern, *params)
  }
}
