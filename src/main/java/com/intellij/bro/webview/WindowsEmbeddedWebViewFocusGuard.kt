package com.intellij.bro.webview

import com.intellij.openapi.diagnostic.Logger
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import java.awt.AWTEvent
import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.beans.PropertyChangeListener
import javax.swing.SwingUtilities

/**
 * Restores native keyboard focus to the IDE window when a mouse press or a focus-owner change
 * lands on a Swing component of a guarded window outside the embedded WebView2 host.
 *
 * Focus is restored through a restorer registered for the IDE window's HWND. When no restorer is
 * registered, `User32.SetFocus` is called directly on the EDT, and a failure of that call is logged
 * once per HWND.
 */
@Suppress("LoggerInitializedWithForeignClass")
internal object WindowsEmbeddedWebViewFocusGuard {
  private val LOG = Logger.getInstance(WindowsEmbeddedWebViewFocusGuard::class.java)
  private val lock = Any()
  /**
   * Reference count per window. A window registered twice stays guarded until it has been
   * unregistered twice.
   */
  private val guardedWindows = HashMap<Window, Int>()
  /**
   * One restorer per HWND. A later registration for the same HWND replaces the earlier one.
   */
  private val focusRestorers = HashMap<Long, (Long) -> Unit>()
  /**
   * HWNDs whose fallback SetFocus failure has already been logged, which keeps the warning to once
   * per HWND.
   */
  private val loggedEdtFallbackFailures = HashSet<Long>()

  /**
   * Written only while holding lock.
   */
  @Volatile
  private var listenersInstalled: Boolean = false

  /**
   * Sees mouse events from every window in the process. Only presses are acted on, and
   * restoreNativeFocusFor filters them to guarded windows.
   */
  private val awtEventListener = AWTEventListener { event ->
    if (event !is MouseEvent || event.id != MouseEvent.MOUSE_PRESSED) return@AWTEventListener
    val component = event.source as? Component ?: return@AWTEventListener
    restoreNativeFocusFor(component)
  }

  /**
   * newValue is null when focus leaves the application, and that case is ignored.
   */
  private val focusOwnerListener = PropertyChangeListener { evt ->
    val newOwner = evt.newValue as? Component ?: return@PropertyChangeListener
    restoreNativeFocusFor(newOwner)
  }

  fun register(window: Window) {
    // Does nothing on other platforms, so the listeners are never installed there.
    if (ExternalWebViewPlatform.current() != ExternalWebViewPlatform.WINDOWS) return

    synchronized(lock) {
      guardedWindows[window] = (guardedWindows[window] ?: 0) + 1
      installListenersIfNeeded()
    }
  }

  fun unregister(window: Window) {
    if (ExternalWebViewPlatform.current() != ExternalWebViewPlatform.WINDOWS) return

    synchronized(lock) {
      // Unknown windows are ignored, so the count never drops below zero.
      val current = guardedWindows[window] ?: return
      if (current <= 1) {
        guardedWindows.remove(window)
      } else {
        guardedWindows[window] = current - 1
      }
      // The listeners stay installed while any window or restorer remains.
      uninstallListenersIfIdle()
    }
  }

  /**
   * Registers `restorer` to be invoked with `ideHwnd` when native focus has to be restored in the
   * window identified by `ideHwnd`. The restorer is invoked on the thread the AWT event is fired on.
   */
  fun registerFocusRestorer(ideHwnd: Long, restorer: (Long) -> Unit) {
    if (ExternalWebViewPlatform.current() != ExternalWebViewPlatform.WINDOWS) return

    synchronized(lock) {
      focusRestorers[ideHwnd] = restorer
      installListenersIfNeeded()
    }
  }

  fun unregisterFocusRestorer(ideHwnd: Long) {
    if (ExternalWebViewPlatform.current() != ExternalWebViewPlatform.WINDOWS) return

    synchronized(lock) {
      focusRestorers.remove(ideHwnd)
      // Clearing this lets a later fallback failure for the same HWND be logged again.
      loggedEdtFallbackFailures.remove(ideHwnd)
      uninstallListenersIfIdle()
    }
  }

  private fun installListenersIfNeeded() {
    // Prevents double registration, which would deliver each event twice.
    if (listenersInstalled) return
    Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_EVENT_MASK)
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", focusOwnerListener)
    listenersInstalled = true
  }

  private fun uninstallListenersIfIdle() {
    if (!listenersInstalled || guardedWindows.isNotEmpty() || focusRestorers.isNotEmpty()) return
    Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener)
    KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("focusOwner", focusOwnerListener)
    listenersInstalled = false
  }

  private fun restoreNativeFocusFor(component: Component) {
    val window = SwingUtilities.getWindowAncestor(component) ?: return
    // The lock is released before the restorer or SetFocus runs, so no native call happens while
    // it is held.
    val tracked = synchronized(lock) { window in guardedWindows }
    if (!tracked) return

    // If the focused component lives inside the embedded WebView2 host, leave native focus alone.
    if (isInsideEmbeddedWebViewHost(component)) return

    // A window without a native handle cannot be refocused and is skipped.
    val ideHwnd = NativeWindowHandleLocator.componentHandle(window) ?: return
    val restorer = synchronized(lock) { focusRestorers[ideHwnd] }
    if (restorer != null) {
      restorer(ideHwnd)
      return
    }

    // No restorer registered: fall back to a direct User32.SetFocus call on the EDT.
    edtFallbackSetFocus(ideHwnd)
  }

  private fun isInsideEmbeddedWebViewHost(component: Component): Boolean {
    var current: Component? = component
    while (current != null) {
      // Walks up the parent chain, so any descendant of the host panel counts as inside it.
      if (current is EmbeddedExternalWebViewHostPanel) return true
      current = current.parent
    }
    return false
  }

  private fun edtFallbackSetFocus(ideHwnd: Long) {
    if (!SwingUtilities.isEventDispatchThread()) {
      // Win32 SetFocus acts only on windows attached to the calling thread's input queue, so the
      // call is re-posted onto the EDT.
      SwingUtilities.invokeLater { edtFallbackSetFocus(ideHwnd) }
      return
    }
    val result = User32.INSTANCE.SetFocus(WinDef.HWND(Pointer(ideHwnd)))
    if (result == null) {
      // Read straight after SetFocus, before another native call can overwrite the last error.
      val lastError = Native.getLastError()
      // add returns true only on the first failure for this HWND.
      val shouldLog = synchronized(lock) { loggedEdtFallbackFailures.add(ideHwnd) }
      if (shouldLog) {
        LOG.warn(
          "EDT-side SetFocus on IDE HWND 0x${ideHwnd.toString(16)} returned NULL " +
            "(lastError=$lastError) and no STA-side focus restorer is registered; " +
            "embedded WebView focus guard is inert for this window.",
        )
      }
    }
  }
}
