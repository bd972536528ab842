/*
 * Maps the os.name system property to one of four platforms.
 */
package com.intellij.bro.webview

enum class ExternalWebViewPlatform {
  WINDOWS,
  MACOS,
  LINUX,
  OTHER;

  companion object {
    fun current(): ExternalWebViewPlatform {
      // A missing os.name becomes empty, giving OTHER; 'Mac OS X' gives MACOS.
      val osName = System.getProperty("os.name", "").lowercase()
      return when {
        osName.startsWith("windows") -> WINDOWS
        osName.startsWith("mac") -> MACOS
        osName.startsWith("linux") -> LINUX
        else -> OTHER
      }
    }
  }
}
