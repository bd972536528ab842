/*
 * Resolves localized UI strings by key from the messages.BroBundle resource bundle, substituting
 * any given parameters through one shared DynamicBundle instance.
 */
package com.intellij.bro

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object BroBundle {
  private const val BUNDLE = "messages.BroBundle"

  private val bundle = DynamicBundle(BroBundle::class.java, BUNDLE)

  @Suppress("SpreadOperator")
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
