package com.intellij.bro.webview

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/** JNA bindings to the WebKit2GTK library. */
internal interface WebKit2Lib : Library {
    fun webkit_web_view_new(): Pointer?
    fun webkit_web_context_new(): Pointer?
    fun webkit_web_view_new_with_context(context: Pointer): Pointer?
    fun webkit_web_view_load_uri(webView: Pointer, uri: String)
    fun webkit_web_view_reload(webView: Pointer)
    fun webkit_web_view_get_uri(webView: Pointer): String?
    fun webkit_web_view_run_javascript(
        webView: Pointer,
        script: String,
        cancellable: Pointer?,
        callback: Pointer?,
        userData: Pointer?,
    )

    /** `load-changed` signature: (WebKitWebView*, WebKitLoadEvent, gpointer) -> void. */
    fun interface LoadChangedCallback : Callback {
        // loadEvent carries the WebKitLoadEvent enum value as a plain int.
        fun invoke(webView: Pointer, loadEvent: Int, userData: Pointer?)
    }

    /** `load-failed` signature:
     *  (WebKitWebView*, WebKitLoadEvent, const gchar*, GError*, gpointer) -> gboolean. */
    fun interface LoadFailedCallback : Callback {
        /**
         * By GTK signal convention, a nonzero return marks the failure as handled and stops
         * further handlers.
         */
        fun invoke(webView: Pointer, loadEvent: Int, failingUri: String, error: Pointer, userData: Pointer?): Int
    }

    companion object {
        val INSTANCE: WebKit2Lib by lazy {
            // Try the 4.1 soname first, then fall back to 4.0. Both expose the
            // `webkit_web_view_*` functions declared here. If every candidate fails,
            // the last load error is rethrown.
            val candidates = listOf("webkit2gtk-4.1", "webkit2gtk-4.0")
            // Holds the most recent failure, so the error thrown at the end is the one from the
            // last candidate.
            var lastError: UnsatisfiedLinkError? = null
            for (name in candidates) {
                try {
                    // The first soname that links wins, and later candidates are not tried.
                    return@lazy Native.load(name, WebKit2Lib::class.java)
                } catch (e: UnsatisfiedLinkError) {
                    lastError = e
                    LOG.debug("WebKit2 library load attempt failed for '$name': ${e.message}")
                }
            }
            // The fallback error is used only if the candidate list is empty.
            throw lastError ?: UnsatisfiedLinkError("webkit2gtk not found under any known soname")
        }
    }
}
