/*
 * Provides a placement callback that discards every placement, null included, and does nothing.
 */
package com.intellij.bro.utils.video

import com.intellij.bro.webview.ExternalWebViewPlacement

private object IgnorePlacement : (ExternalWebViewPlacement?) -> Unit {
  override fun invoke(placement: ExternalWebViewPlacement?) {
  }
}
