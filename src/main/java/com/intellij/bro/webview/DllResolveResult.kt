/*
 * Pairs a resolved DLL path with an optional temporary directory.
 */
package com.intellij.bro.webview

import java.nio.file.Path

internal data class DllResolveResult(
  val path: String,
  val tempDir: Path?,
)
