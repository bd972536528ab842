/*
 * Collects the vtable slot indices used to call WebView2 COM methods by position, grouped by
 * interface through their prefixes. It also reads the bundled SDK version string. Callers index
 * into a COM object's function table with these numbers, so each value must match the interface
 * layout of the bundled SDK.
 */
package com.intellij.bro.webview

/**
 * Vtable slot indices of the WebView2 COM interfaces used by [WindowsExternalWebViewSession].
 */
object WebView2VTable {

  /**
   * Slots 0 to 2 of every COM vtable hold the IUnknown methods, so the first interface-specific
   * method is at 3.
   */
  const val ENV_CREATE_CONTROLLER = 3

  const val WV_GET_SETTINGS = 3
  const val WV_GET_SOURCE = 4

  const val WV_NAVIGATE = 5

  const val WV_ADD_NAVIGATION_STARTING = 7
  const val WV_REMOVE_NAVIGATION_STARTING = 8
  const val WV_ADD_CONTENT_LOADING = 9
  const val WV_REMOVE_CONTENT_LOADING = 10
  const val WV_ADD_NAVIGATION_COMPLETED = 15
  const val WV_REMOVE_NAVIGATION_COMPLETED = 16
  const val WV_ADD_PROCESS_FAILED = 25
  const val WV_REMOVE_PROCESS_FAILED = 26
  const val WV_ADD_SCRIPT_TO_EXECUTE_ON_DOCUMENT_CREATED = 27
  const val WV_REMOVE_SCRIPT_TO_EXECUTE_ON_DOCUMENT_CREATED = 28
  const val WV_EXECUTE_SCRIPT = 29
  const val WV_CAPTURE_PREVIEW = 30
  const val WV_RELOAD = 31

  const val NAV_START_ARGS_GET_URI = 3
  const val NAV_START_ARGS_GET_NAVIGATION_ID = 9

  const val CONTENT_LOADING_ARGS_GET_IS_ERROR_PAGE = 3
  const val CONTENT_LOADING_ARGS_GET_NAVIGATION_ID = 4

  const val NAV_COMPLETED_ARGS_GET_IS_SUCCESS = 3
  const val NAV_COMPLETED_ARGS_GET_WEB_ERROR_STATUS = 4
  const val NAV_COMPLETED_ARGS_GET_NAVIGATION_ID = 5

  const val PROCESS_FAILED_ARGS_GET_KIND = 3
  const val PROCESS_FAILED_ARGS2_GET_REASON = 4

  const val DOM_CONTENT_LOADED_ARGS_GET_NAVIGATION_ID = 3

  const val CTRL_GET_IS_VISIBLE = 3
  const val CTRL_PUT_IS_VISIBLE = 4
  const val CTRL_GET_BOUNDS = 5
  const val CTRL_PUT_BOUNDS = 6
  const val CTRL_GET_ZOOM_FACTOR = 7
  const val CTRL_NOTIFY_PARENT_WINDOW_POSITION_CHANGED = 23
  const val CTRL_CLOSE = 24
  const val CTRL_GET_WEBVIEW = 25

  /**
   * These slots belong to an extended interface whose numbering continues after every inherited
   * method, hence the high values.
   */
  const val WV2_ADD_DOM_CONTENT_LOADED = 64
  const val WV2_REMOVE_DOM_CONTENT_LOADED = 65

  const val SETTINGS2_PUT_USER_AGENT = 22

  /**
   * Reads the bundled WebView2 SDK version from `native-webview/windows/sdk/version.txt`. Returns
   * null if the resource is missing, blank or cannot be read.
   */
  fun readBundledSdkVersion(): String? =
    runCatching {
      // runCatching is inline, so this return exits readBundledSdkVersion itself with null.
      val resource = WebView2VTable::class.java.classLoader
        .getResource("native-webview/windows/sdk/version.txt") ?: return null
      // A trailing newline is trimmed away, and whitespace-only content yields null.
      String(resource.readBytes(), Charsets.UTF_8).trim().takeIf { it.isNotBlank() }
    }.getOrNull()
}
