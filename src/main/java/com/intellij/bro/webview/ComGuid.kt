package com.intellij.bro.webview

// Holds a COM GUID, which must be exactly 16 bytes.
internal class ComGuid(val bytes: ByteArray) {

  init {
    // Other lengths fail at construction, so every instance holds 16 bytes.
    if (bytes.size != 16) throw IllegalArgumentException("COM GUIDs must be 16 bytes.")
  }

}
