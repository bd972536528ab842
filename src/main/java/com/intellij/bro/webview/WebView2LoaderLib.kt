/*
 * Binds the WebView2 loader DLL's environment-creation entry point through JNA, and finds,
 * extracts and loads that DLL from bundled resources. tryLoad resolves a path first and then loads
 * it. Each failure is logged and yields null rather than throwing. When the DLL had to be copied
 * out, the temporary directory is returned with the loaded library so the caller can remove it
 * later. If loading fails, that directory is deleted here.
 */
package com.intellij.bro.webview

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal interface WebView2LoaderLib : StdCallLibrary {

  /**
   * Returns the native status code as an Int. The created environment is delivered to
   * environmentCreatedHandler, not returned.
   */
  fun CreateCoreWebView2EnvironmentWithOptions(
    browserExecutableFolder: WString?,
    userDataFolder: WString?,
    environmentOptions: Pointer?,
    environmentCreatedHandler: Pointer?,
  ): Int

  companion object {
    fun tryLoad(): WebView2LoaderLoadResult? {
      val loaderPath = resolveLoaderDllPath() ?: run {
        LOG.warn("WebView2Loader.dll not found in bundled resources.")
        return null
      }
      return try {
        val dll = Native.load(loaderPath.path, WebView2LoaderLib::class.java, W32APIOptions.UNICODE_OPTIONS)
        WebView2LoaderLoadResult(dll, loaderPath.tempDir)
      }
      catch (e: UnsatisfiedLinkError) {
        LOG.warn("Failed to load WebView2Loader.dll from ${loaderPath.path}: ${e.message}")
        // No session takes the extracted copy, so it is removed here.
        loaderPath.tempDir?.toFile()?.deleteRecursively()
        null
      }
    }

    private fun resolveLoaderDllPath(): DllResolveResult? {
      val arch = System.getProperty("os.arch", "").lowercase()
      // Unrecognized architectures fall back to x64, so an os.arch of "x86" still picks the x64
      // DLL.
      val archDir = when {
        arch.contains("amd64") || arch.contains("x86_64") -> "x64"
        arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
        else -> "x64"
      }

      val resourcePath = "native-webview/windows/sdk/$archDir/WebView2Loader.dll"
      // The lookup uses the class loader of WindowsExternalWebViewSession, so the DLL must be
      // visible to that loader.
      val resourceUrl = WindowsExternalWebViewSession::class.java.classLoader.getResource(resourcePath)
      if (resourceUrl == null) {
        LOG.warn("WebView2Loader.dll resource not found at: $resourcePath")
        return null
      }

      // A plain file is loaded in place; otherwise it is copied to a temp directory so JNA can load it by path.
      if (resourceUrl.protocol == "file") {
        val file = File(resourceUrl.toURI())
        return DllResolveResult(file.absolutePath, null)
      }

      return try {
        // Each call creates a fresh directory, so repeated extractions never land in the same
        // folder.
        val tempDir = Files.createTempDirectory("webview2-loader")
        val tempDll = tempDir.resolve("WebView2Loader.dll")
        resourceUrl.openStream().use { input ->
          Files.copy(input, tempDll, StandardCopyOption.REPLACE_EXISTING)
        }
        DllResolveResult(tempDll.toString(), tempDir)
      }
      catch (e: Exception) {
        LOG.warn("Failed to extract WebView2Loader.dll to temp: ${e.message}")
        null
      }
    }
  }
}
