/*
 * Holds the loaded library and the temp directory it was extracted into, if any.
 */
package com.intellij.bro.webview

import java.nio.file.Path

internal data class WebView2LoaderLoadResult(val lib: WebView2LoaderLib, val tempDir: Path?)
