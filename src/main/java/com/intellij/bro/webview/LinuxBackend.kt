package com.intellij.bro.webview

import com.sun.jna.Pointer

/** The display system a Linux session embeds into, with the connection it uses. */
internal sealed interface LinuxBackend {
    class X11(val display: Pointer) : LinuxBackend

    class Wayland(val wlDisplay: Pointer, val wlSubcompositor: Pointer) : LinuxBackend
}
